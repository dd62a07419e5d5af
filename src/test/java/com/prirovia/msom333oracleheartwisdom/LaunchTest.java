/*
 * Tests the app's opening under Robolectric: the splash filling the engine's Constants and Globals
 * and opening AppActivity after its delay, the intro's page and sound, and the main screen that
 * Begin opens. Each test starts from AppHost's new device. The launch and mainScreen helpers drive
 * the splash, then AppActivity, then Begin. Time moves only when idle advances the main looper, so
 * each timed step (the 2 s splash delay, a CLIP_MS clip) is reached by idling past it. count
 * tallies the main screen's top-level children by class, for the sparkles and the gate.
 */
package com.prirovia.msom333oracleheartwisdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.classes.MSSparkleParticle;
import com.prirovia.mindsetengine.subscription.SubscriptionGate_Yearly;
import com.prirovia.mindsetengine.utilities.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;

/** The splash, the intro and the main screen opening. */
public class LaunchTest extends AppHost {

    @Test
    public void splashSetsUpTheEngineAndOpensTheAppAfterTwoSeconds() {
        // Built directly rather than through launch, so this test controls the clock around the 2
        // s delay itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        // setup() has run onCreate, so the engine settings are checked here with no idle at all.
        assertTrue(Constants.useExpansion);
        assertEquals(1005, Constants.expansionVersion);
        assertEquals("com.prirovia.msom333oracleheartwisdom.provider.CustomAPEZProvider", Globals.APEZProviderAuthority);
        assertEquals(MONTHLY, Globals.monthlyIAB);
        assertTrue(Globals.allFiles.contains("greeting_morning_01.mp3"));
        assertTrue(Globals.setCancelAlarm instanceof SetCancelAlarm);
        assertTrue(UserDefaults.INSTANCE.getNotificationAlarmFiles(splash).contains("alarm_evening"));
        assertFalse(UserDefaults.INSTANCE.getNotificationText(splash).isEmpty());

        // 1900 ms is still short of the delay, so no activity may have started yet.
        idle(1900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // 200 ms more makes 2100 ms in all, past the 2 s mark; launch waits the same 2100 ms.
        idle(200);
        assertEquals(AppActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheSplashCancelsIt() {
        // Back is pressed before any idle, inside the 2 s delay.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        splash.onBackPressed();
        // 3000 ms is well past the delay, so a pending start would have fired by now.
        idle(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void introShowsItsPageAndSoundAndBeginOpensTheMainScreen() {
        launch(launcherIntent());
        assertSame(Globals.introBackgroundDrawable, ((ImageView) view(R.id.bgImage)).getDrawable());
        assertEquals("file:///android_asset/html/Intro/Intro.html", shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
        // AppHost clears players before each test, so index 0 is the first player the app created
        // in this launch.
        ShadowMediaPlayer splashSound = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, splashSound.getState());

        // click idles 50 ms after the tap, so the fragment change has committed before the checks.
        click(R.id.beginButton);
        assertTrue(Globals.mainScreenFragment.isVisible());
        assertSame(Globals.mainScreenFragment, app.getFragmentManager().findFragmentByTag(Constants.mainScreenTag));
    }

    @Test
    public void mainScreenOpensWithDateAudioMusicSparklesAndTheGate() throws Exception {
        MainScreenFragment main = mainScreen();
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1 to build the day-month-year text the app
        // formats.
        String date = Utilities.getCurrentDateString(today.get(Calendar.DAY_OF_MONTH) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.YEAR));
        assertEquals(date, ((TextView) view(R.id.dateText)).getText().toString());
        assertEquals(20, count(main, MSSparkleParticle.class));

        assertTrue(music().isPlaying());
        // The controller drives the real pause and resume callbacks, and music() picks the last
        // looping player.
        appController.pause();
        assertFalse(music().isPlaying());
        appController.resume();
        assertTrue(music().isPlaying());

        // a free user hears the greeting alone, and then play is enabled
        assertFalse(main.viewIsEnabled);
        // One clip lasts CLIP_MS (500 ms); the extra 100 ms lets its completion run before the
        // view is checked again.
        idle(CLIP_MS + 100);
        assertTrue(main.viewIsEnabled);
        // the gate shows once billing has answered: one, with the yearly price
        assertEquals(1, count(main, SubscriptionGate_Yearly.class));
        // screenText gathers every shown text inside the gate, so the price is found wherever it
        // sits in the gate's layout.
        assertTrue(screenText(main.subscriptionGate_yearly).contains("$39.99"));
    }

    @Test
    public void subscriberMeetsNoGateAndTheReviewPromoShowsOnItsLaunch() {
        BillingClient.recordPurchase(MONTHLY);
        launch(launcherIntent());
        // Set between launch and begin, so the count is already stored when the main screen opens.
        UserDefaults.INSTANCE.setReviewPromoCount(4);
        MainScreenFragment main = begin();
        // Five clip lengths let a subscriber's date audio finish before the checks.
        idle(5 * CLIP_MS);
        assertEquals(0, count(main, SubscriptionGate_Yearly.class));

        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying the app?", shadowOf(promo).getTitle());
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short idle lets the positive button's handler start the store activity.
        idle(10);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.prirovia.msom333oracleheartwisdom", store.getDataString());
    }

    /**
     * Counts only direct children of main.layout; a view of that type nested in a child group is
     * not counted.
     */
    static int count(MainScreenFragment main, Class<?> type) {
        int count = 0;
        for (int i = 0; i < main.layout.getChildCount(); i++)
            if (type.isInstance(main.layout.getChildAt(i)))
                count++;
        return count;
    }
}
