/*
 * Holds the process-wide state that the engine's screens, audio queue and views read instead of
 * passing objects around. The activity and its contexts are set by AppActivity, and SplashActivity
 * and GlobalsReader set the rest at launch. Each field starts at Java's default until it is set,
 * so any code that reads one has to run after that setup.
 */
package com.prirovia.mindsetengine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.prirovia.mindsetengine.classes.AppReviewPromo;
import com.prirovia.mindsetengine.classes.MSAudioQueue;
import com.prirovia.mindsetengine.classes.SetCancelAlarm;
import com.prirovia.mindsetengine.fragments.BaseMainScreenFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Process-wide state of the engine. SplashActivity and GlobalsReader fill it at launch; the app
 * settings (colours, flags, product ids, links) come from assets/config/MSGlobals.csv.
 */
public class Globals {
    // set up by SplashActivity and AppActivity
    public static Activity activity;
    /**
     * Set in AppActivity.onCreate; AppReviewPromo shows its dialog in it, and SettingsFragment
     * casts it to AppActivity to open screens.
     */
    public static Context activityContext;
    public static Context applicationContext;
    public static AssetManager assetManager;
    public static Resources resources;
    public static String packageName;
    public static int maxMemory;
    public static String APEZProviderAuthority;
    public static CustomAPEZProvider apezProvider;
    /**
     * AppActivity puts this instance in place when the intro ends, so it must exist before
     * goToMainScreenFragmentFromIntro runs.
     */
    public static BaseMainScreenFragment mainScreenFragment;
    public static Drawable introBackgroundDrawable, artworkDrawable, closeIcon;
    public static int alarmIcon;
    public static SetCancelAlarm setCancelAlarm;
    public static ColorMatrix mCmDark, mCmNormal;
    public static ColorMatrixColorFilter cmfDark, cmfNormal;

    // the daily reminder, kept so that it can be cancelled
    public static AlarmManager alarmMgr;
    public static PendingIntent alarmIntent;

    // screen and playback state
    public static int viewWidth, viewHeight;
    /**
     * SettingsFragment uses it as its MusicVolumeListener, so the volume slider needs it set
     * before Settings opens.
     */
    public static MSAudioQueue audioQueue;
    public static ArrayList<String> allFiles;
    public static ArrayList<String> categoryText;
    public static HashMap<String, Integer> readingsPerCategory;
    public static String dateString;
    public static boolean continuousFromAlarm;
    /**
     * Holds Constants.WEBVIEW_OM (1) when the more-apps page is open.
     */
    public static int whichWebview;
    /**
     * Shared by the sparkles and clouds for their timing and placement, so it must be created
     * before any of them is initialized.
     */
    public static Random random;
    public static AppReviewPromo appReviewPromo;

    // app settings read by GlobalsReader
    public static boolean freeMessagesDayRollover, omTrial, blendedIntro, randomizeActions, pauseBackgroundMusic, inhibitGate;
    public static String monthlyIAB, yearlyIAB;
    public static String moreAppsUrl, subscriptionInfoUrl, aboutAuthorHeader;
    /**
     * SettingsFragment uses these when no reminder time is stored.
     */
    public static int defaultReminderHour, defaultReminderMinute;
    public static int actionColor, actionHighlightColor, titleColor, titleHighlightColor, categoryTextColor;
    /**
     * backButtonTintColor tints the back images of Settings and the web view.
     */
    public static int cycleTintColor1, cycleTintColor2, pauseTintColor, backButtonTintColor;
    /**
     * gateTextColor colours the offer text of the subscription gates.
     */
    public static int gateTextColor, modifySubscriptionTextColor;
}
