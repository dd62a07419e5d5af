package com.prirovia.msom333oracleheartwisdom;

import android.media.MediaPlayer;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's media player, mended where it departs from a device: start() on a playing player
 * changes nothing, and a looping player starts over once at its end (Robolectric schedules its
 * next playback event twice there, so the events double at every pass).
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
    boolean loops;

    @Implementation
    @Override
    protected void start() {
        if (getState() != State.STARTED)
            super.start();
    }

    @Implementation
    @Override
    protected void setLooping(boolean looping) {
        loops = looping;
    }

    /** Robolectric's end of playback asks this: its looping branch is the one that doubles. */
    @Implementation
    @Override
    protected boolean isLooping() {
        return false;
    }

    public boolean loops() {
        return loops;
    }

    @Override
    public void invokeCompletionListener() {
        if (!loops) {
            super.invokeCompletionListener();
            return;
        }
        // back to the start; the playback event handler schedules the next event
        setState(State.STARTED);
        ReflectionHelpers.setField(this, "startOffset", 0);
        ReflectionHelpers.setField(this, "startTime", SystemClock.uptimeMillis());
    }
}
