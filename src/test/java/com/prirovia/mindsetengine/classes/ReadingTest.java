/*
 * Robolectric tests that drive a subscriber's reading through the main screen's buttons. They
 * check the shared Globals.audioQueue, the text views and the players as time passes. Most tests
 * start with subscriber(), press play and then wait with play or idle, reading queue fields such
 * as queueIndex, currentItem and blockComplete. One test reads a clip straight from the expansion
 * zip and through the content provider and compares its bytes with the source file.
 */
package com.prirovia.mindsetengine.classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.utilities.Utilities;
import com.prirovia.msom333oracleheartwisdom.AppHost;
import com.prirovia.msom333oracleheartwisdom.MainScreenFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Playing a reading, forward and back, the day's reading, expansion audio. */
public class ReadingTest extends AppHost {
    /**
     * The views of the three blocks' action and title texts, in block order, so a loop can check
     * that each block has been filled.
     */
    static final int[] ACTIONS = {R.id.actionText13, R.id.actionText23, R.id.actionText33};
    static final int[] TITLES = {R.id.titleText13, R.id.titleText23, R.id.titleText33};

    /**
     * Presses play/pause, which starts, pauses or resumes depending on the queue's state, and then
     * lets ms milliseconds run.
     */
    static void play(long ms) {
        click(R.id.playPauseButton);
        idle(ms);
    }

    /**
     * The queue's file names in order, so two builds of a reading can be compared with one equals.
     */
    static ArrayList<String> files(MSAudioQueue queue) {
        ArrayList<String> files = new ArrayList<>();
        for (MSPlayerItem item : queue.queue)
            files.add(item.fileName);
        return files;
    }

    @Test
    public void aReadingPlaysBlockByBlockAndThenReplaysWithoutTheIntro() {
        MainScreenFragment main = subscriber();
        MSAudioQueue queue = Globals.audioQueue;
        play(4000);
        // the intro blends into the first message, which stops at its end
        assertEquals("333 In-depth", text(R.id.categoryText));
        assertTrue(queue.blockComplete);
        // queueIndex already points past the item that just played, so the title shown is the one
        // at queueIndex - 1.
        MSPlayerItem title = queue.queue.get(queue.queueIndex - 1);
        assertEquals(title.titleText, text(R.id.titleText13));
        assertEquals(Globals.titleHighlightColor, ((TextView) view(R.id.titleText13)).getCurrentTextColor());
        assertEquals(1f, view(R.id.actionText13).getAlpha(), 0f);
        assertFalse(text(R.id.actionText13).isEmpty());
        assertEquals(View.INVISIBLE, view(R.id.topDividerView).getVisibility());

        // pause and resume within the second message; the music pauses with it, and the burst that
        // greeted the reading is over
        play(100);
        for (MSCenterSparkle sparkle : main.centerSparkles)
            assertEquals(0f, sparkle.getAlpha(), 0f);
        // Pausing must hold the queue where it is: after 2000 ms the index is unchanged and
        // neither the message player nor the music is playing.
        int at = queue.queueIndex;
        click(R.id.playPauseButton);
        idle(2000);
        assertEquals(at, queue.queueIndex);
        assertFalse(queue.mediaPlayer.isPlaying() || music().isPlaying());
        // Resuming brings the music back, shows the top divider and returns the first title from
        // its highlight to the plain title color.
        play(2400);
        assertTrue(music().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.topDividerView).getVisibility());
        assertEquals(Globals.titleColor, ((TextView) view(R.id.titleText13)).getCurrentTextColor());
        play(2500);
        assertEquals(View.VISIBLE, view(R.id.bottomDividerView).getVisibility());
        for (int i = 0; i < 3; i++)
            assertFalse(text(ACTIONS[i]).isEmpty() || text(TITLES[i]).isEmpty());
        assertFalse(queue.readingComplete);
        play(1000);
        assertTrue(queue.readingComplete);

        // Pressing play after the end starts over at the first message rather than the intro,
        // which is what "without the intro" checks.
        click(R.id.playPauseButton);
        assertEquals("message", queue.currentItem.type);
        assertEquals(0, queue.currentItem.whichMessage);
    }

    @Test
    public void forwardSkipsToTheNextBlockAndBackReturnsToTheBlockBefore() {
        subscriber();
        MSAudioQueue queue = Globals.audioQueue;
        play(4000);
        play(100);
        // After the intro block and a resume, the second message is playing, so forward moves to
        // the third and back returns to the second.
        assertEquals(1, queue.currentItem.whichMessage);
        click(R.id.fwdButton);
        assertEquals(2, queue.currentItem.whichMessage);
        assertTrue(queue.currentItem.startFlag);
        assertEquals(View.VISIBLE, view(R.id.bottomDividerView).getVisibility());
        // each press blocks the buttons for 750 ms
        idle(750);
        click(R.id.backButton);
        assertEquals(1, queue.currentItem.whichMessage);
        assertTrue(queue.currentItem.startFlag);
        assertTrue(queue.mediaPlayer.isPlaying());
    }

    @Test
    public void theDaysReadingComesBackAfterARestart() throws Exception {
        subscriber();
        MSAudioQueue queue = Globals.audioQueue;
        play(4000);
        ArrayList<String> files = files(queue);
        String title = text(R.id.titleText13);

        // newProcess and a fresh launch drop the in-memory state, yet on the same day the same
        // file list and first title come back.
        newProcess();
        launch(launcherIntent());
        begin();
        idle(5 * CLIP_MS);
        play(4000);
        assertEquals(files, files(Globals.audioQueue));
        assertEquals(title, text(R.id.titleText13));
    }

    @Test
    public void continuousPlayGoesThroughEveryBlock() {
        subscriber();
        MSAudioQueue queue = Globals.audioQueue;
        // With continuous play one press runs every block, and 12 seconds covers the intro and all
        // three blocks here.
        UserDefaults.INSTANCE.setRunContinuous(true);
        play(12000);
        assertTrue(queue.readingComplete);
        for (int i = 0; i < 3; i++)
            assertFalse(text(TITLES[i]).isEmpty());
    }

    @Test
    public void aMissingFilePlaysNothingAndTheQueueGoesOn() {
        subscriber();
        MSAudioQueue queue = Globals.audioQueue;
        // With every "intro" name dropped from the audio list, the queue puts "_missingfile.mp3"
        // in the intro's place, and 2500 ms later the index has moved past it.
        Globals.allFiles.removeIf(file -> file.startsWith("intro"));
        click(R.id.playPauseButton);
        assertEquals("_missingfile.mp3", queue.queue.get(0).fileName);
        idle(2500);
        assertTrue(queue.queueIndex > 1);
    }

    @Test
    public void theScriptsCategoriesDelaysAndDateAudio() {
        subscriber();
        MSAudioQueue queue = Globals.audioQueue;
        Map<String, Integer> sizes = new HashMap<>();
        sizes.put("Immediate Insight", 1);
        sizes.put("Heart Wisdom", 2);
        sizes.put("333 In-depth", 3);
        assertEquals(sizes, Globals.readingsPerCategory);
        // a subscriber's date: greeting, weekday, month and day of the month
        assertEquals(4, queue.queue.size());
        assertTrue(queue.queue.get(0).fileName.startsWith("greeting_"));

        // by exact name and by prefix; seconds become ms
        assertEquals(Integer.valueOf(1000), queue.delays.get("intro_01"));
        for (String action : new String[]{"a_breathe", "a_listen", "a_letgo", "a_thanks", "a_step", "a_kindness"})
            assertEquals(Integer.valueOf(500), queue.delays.get(action));
        // A name that matches neither an exact entry nor a prefix has no delay.
        assertNull(queue.delays.get("t_trust"));
    }

    @Test
    public void expansionAudioIsServedInPlaceAndByTheProvider() throws Exception {
        mainScreen();
        Context context = RuntimeEnvironment.getApplication();
        // The path is relative, so the test must run from the module folder where the expansion
        // sources sit.
        byte[] clip = Files.readAllBytes(Paths.get("src/main/expansion/audio/monday.mp3"));
        AssetFileDescriptor afd = Utilities.getAssetPackMedia(context, "audio/monday.mp3");
        // Equal length and bytes show that the offset found from the zip's local header points at
        // the clip's first byte and not at the header.
        assertEquals(clip.length, afd.getLength());
        assertArrayEquals(clip, read(afd));
        assertNull(Utilities.getAssetPackMedia(context, "audio/none.mp3"));

        Uri uri = Uri.parse("content://" + Globals.APEZProviderAuthority + "/audio/monday.mp3");
        assertArrayEquals(clip, read(context.getContentResolver().openAssetFileDescriptor(uri, "r")));
        // A name absent from the zip must make the provider throw FileNotFoundException; reaching
        // fail() means it returned instead.
        try {
            context.getContentResolver().openAssetFileDescriptor(Uri.parse("content://" + Globals.APEZProviderAuthority + "/audio/none.mp3"), "r");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * createInputStream starts at the descriptor's start offset, so reading getLength bytes
     * returns exactly the entry's bytes.
     */
    static byte[] read(AssetFileDescriptor afd) throws Exception {
        try (InputStream in = afd.createInputStream()) {
            return in.readNBytes((int) afd.getLength());
        }
    }
}
