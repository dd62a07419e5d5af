package com.prirovia.mindsetengine.fragments;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovia.mindsetengine.classes.MSAudioQueue;
import com.prirovia.mindsetengine.subscription.SubscriptionGate;
import com.prirovia.mindsetengine.subscription.SubscriptionGate_Yearly;

import java.util.ArrayList;

/**
 * The main screen as the engine knows it: the state and views that the app's main screen shares
 * with the engine, and what the engine asks of it.
 */
public abstract class BaseMainScreenFragment extends BaseFragment {

    public interface BaseMainScreenListener {
        void resumeAudio();
        void stopAudio();
    }

    public BaseMainScreenListener baseMainScreenListener;

    public void setBaseMainScreenListener(BaseMainScreenListener listener) {
        baseMainScreenListener = listener;
    }

    public SlidingConstraintLayout layout;
    public ViewGroup cloudContainer;
    public MSAudioQueue audioQueue;
    public int frameWidth, frameHeight;

    public Button pausePlayButton, backButton, fwdButton;
    public ImageView pausePlayImage, backImage, fwdImage, topDividerView, bottomDividerView;
    public TextView newMessagesLabel, categoryTV, dateText;
    public ArrayList<TextView> actionLabelArray = new ArrayList<>();
    public ArrayList<TextView> titleLabelArray = new ArrayList<>();
    public Typeface ptWebItalic, ptWebItalicBold, nunitoSans;

    public SubscriptionGate subscriptionGate;
    public SubscriptionGate_Yearly subscriptionGate_yearly;
    /** When true, the gate is shown to a non-subscriber as soon as billing has answered. */
    public boolean launchGatedSubscriptionScreen = true;
    public boolean subscriptionQueriesComplete;

    public boolean isAppLaunch, viewIsEnabled, pausePlayBlock, inhibitDateAudio, genericInstagramImage;
    public boolean buttonBlocker;
    public Handler buttonBlockerHandler;
    public Runnable buttonBlockerRunnable;

    public Handler tintHandler;
    public Runnable tintRunnable;
    public long tintCycleStartTime;
    public boolean tintCycleDirection;

    /** Clears the reading from the screen, ready for a new one. */
    public abstract void resetUIForNewMessages();

    /** Shows today's date and starts over when the day has changed. */
    public abstract void resetDayTime();
}
