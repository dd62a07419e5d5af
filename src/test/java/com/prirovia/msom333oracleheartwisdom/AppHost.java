package com.prirovia.msom333oracleheartwisdom;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaPlayer;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for the app under Robolectric: what a device, a new process and Google
 * Play would give it, and the user's taps. Each test starts on a new device with an empty store, where media play for CLIP_MS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaPlayer.class)
public abstract class AppHost {
    public static final int CLIP_MS = 500;
    public static final String MONTHLY = "com.prirovia.msom333oracleheartwisdom.monthly";
    public static final String YEARLY = "com.prirovia.msom333oracleheartwisdom.yearly";
    static boolean billingBuilt;
    public static AppActivity app;
    public static ActivityController<AppActivity> appController;
    /** Every media player the app has created, oldest first. */
    public static final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void newDevice() throws Exception {
        BillingClient.clearPurchases();
        players.clear();
        // Robolectric moves the clock by the frame delay at each frame it draws, so a running
        // animation or the app's many 60 ms loops would carry the clock (and the audio) along:
        // animations off, as in a device's developer options, and frames 1 ms apart
        ValueAnimator.setDurationScale(0);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // a player started without a file fails and then completes, as on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        newProcess();
    }

    /** A new process: empty Globals, and the expansion file in place. */
    public static void newProcess() throws Exception {
        for (Field field : Globals.class.getFields())
            if (!Modifier.isFinal(field.getModifiers()))
                field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
        // the device's shared storage, where Google Play puts the main expansion file
        ShadowEnvironment.addExternalDir("external");
        Application context = RuntimeEnvironment.getApplication();
        File obb = new File(context.getObbDir(), "main.1005." + context.getPackageName() + ".obb");
        Files.copy(new File(System.getProperty("expansion.file")).toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
    }

    /** Starts SplashActivity with the intent and, after its 2 s, the AppActivity it opens (the intro). */
    public static AppActivity launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        idle(2100);
        appController = Robolectric.buildActivity(AppActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        app = appController.get();
        // BillingManager is a Kotlin object, built once per JVM when the first launch starts it. A
        // new process would build it again: put it back as a new one starts, with a network.
        if (billingBuilt) {
            BillingManager billing = BillingManager.INSTANCE;
            billing.setIabOperationsListener((WeakReference<BillingManager.IabOperationsListener>) null);
            billing.setMonthlySkuDetails(null);
            billing.setYearlySkuDetails(null);
            billing.setHasSubscription(UserDefaults.INSTANCE.getHasSubscription());
            billing.setState(BillingManager.IABSTATE.SETTING_UP);
            billing.setup();
        }
        billingBuilt = true;
        idle(100);
        return app;
    }

    /** Launches from the launcher and presses Begin on the intro: the main screen. */
    public static MainScreenFragment mainScreen() {
        launch(launcherIntent());
        return begin();
    }

    /** A subscriber (the store holds a purchase) on the main screen after the date audio. */
    public static MainScreenFragment subscriber() {
        BillingClient.recordPurchase(MONTHLY);
        MainScreenFragment main = mainScreen();
        idle(5 * CLIP_MS);
        return main;
    }

    /** Presses Begin on the intro. */
    public static MainScreenFragment begin() {
        click(com.prirovia.mindsetengine.R.id.beginButton);
        return (MainScreenFragment) Globals.mainScreenFragment;
    }

    /** The background music's player: the looping one created last. */
    public static MediaPlayer music() {
        MediaPlayer music = null;
        for (MediaPlayer player : players)
            if (((DeviceMediaPlayer) shadowOf(player)).loops())
                music = player;
        return music;
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    public static int bootReceiverState() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BootReceiver.class));
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The view with the id on the screen on top (the screens below keep their views). */
    public static View view(int id) {
        ViewGroup screens = app.findViewById(com.prirovia.mindsetengine.R.id.fragmentContainer);
        for (int i = screens.getChildCount() - 1; i >= 0; i--) {
            View screen = screens.getChildAt(i);
            View found = screen.getVisibility() == View.VISIBLE ? screen.findViewById(id) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    public static void click(int id) {
        view(id).performClick();
        idle(50);
    }

    /** The first view under root that shows the text, e.g. a gate's "Close" button. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The text of every shown TextView (buttons too) on the screen, in layout order. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append(" | ");
        if (view.isShown() && view instanceof WebView)
            text.append("page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
