/*
 * Drives the settings, instructions and more-apps screens through the shared app activity and
 * checks what each one shows and keeps. Each test first calls subscriber, opens a screen by
 * clicking its button, and reads the results from the fragment manager, Robolectric shadows and
 * UserDefaults. The persistence checks reopen settings after newProcess and mainScreen, so they
 * read values restored from storage. The reminder test then clears the store's purchases to show
 * that a user without the subscription is refused reminders.
 */
package com.prirovia.msom333oracleheartwisdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.billingclient.api.BillingClient;
import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** The settings, instructions and more-apps screens. */
public class SettingsTest extends AppHost {

    /**
     * True only when a fragment with this tag is attached and visible; a tag never added gives
     * false rather than a null dereference, because && stops before isVisible is called.
     */
    static boolean showing(String tag) {
        return app.getFragmentManager().findFragmentByTag(tag) != null && app.getFragmentManager().findFragmentByTag(tag).isVisible();
    }

    @Test
    public void volumeAndSwitchesAreKeptAndContinuousPlayGoesThrough() throws Exception {
        subscriber();
        click(R.id.settingsButton);
        assertTrue(showing(Constants.settingsTag));
        ((SeekBar) view(R.id.volumeSeekBar)).setProgress(30);
        // Progress 30 of the seek bar must reach both the playing music and the stored background
        // volume as 0.3, that is progress divided by 100.
        assertEquals(0.3f, shadowOf(music()).getLeftVolume(), 0.001f);
        assertEquals(0.3f, UserDefaults.INSTANCE.getBackgroundVolume(), 0.001f);
        click(R.id.continuousSwitch);
        click(R.id.alarmSwitch);
        click(R.id.backButton);
        assertTrue(Globals.mainScreenFragment.isVisible());

        // one press plays every message
        click(R.id.playPauseButton);
        // Allows 9000 ms for the single press to play through; only that each of the three titles
        // is non-empty is checked, not its text.
        idle(9000);
        for (int title : new int[]{R.id.titleText13, R.id.titleText23, R.id.titleText33})
            assertTrue(((TextView) view(title)).getText().length() > 0);

        newProcess();
        mainScreen();
        idle(5 * CLIP_MS);
        click(R.id.settingsButton);
        // These read the settings views opened after newProcess, so they pass only if the switch
        // and volume choices were stored, not just held by the earlier views.
        assertTrue(((Switch) view(R.id.continuousSwitch)).isChecked());
        assertTrue(((Switch) view(R.id.alarmSwitch)).isChecked());
        assertEquals(30, ((SeekBar) view(R.id.volumeSeekBar)).getProgress());
    }

    @Test
    public void aSubscribersReminderIsScheduledAndCancelledAndAnUnpaidUserIsOfferedTheSubscription() throws Exception {
        subscriber();
        click(R.id.settingsButton);
        TimePicker time = (TimePicker) view(R.id.reminderTime);
        time.setHour(7);
        time.setMinute(30);
        click(R.id.reminderSwitch);
        ShadowAlarmManager alarms = alarms();
        // The next scheduled alarm is the reminder just switched on; its trigger time is split
        // into hour and minute through a Calendar in the local time zone.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The first trigger lies no more than a day ahead, so a 7:30 already past today has to
        // fall tomorrow.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= 24 * 3600 * 1000L);
        // The alarm repeats every 24 hours, once a day.
        assertEquals(24 * 3600 * 1000L, alarm.getIntervalMs());
        // The time is stored as hour and minute joined by a comma with no zero padding, so 7 and
        // 30 give "7,30".
        assertEquals("7,30", UserDefaults.INSTANCE.getNotificationsTime(app));
        // The boot receiver is enabled while a reminder is on and disabled again once it is off,
        // as checked below.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        click(R.id.reminderSwitch);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertFalse(UserDefaults.INSTANCE.getNotificationsOn());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());

        // once the store no longer holds the subscription, reminders are not on offer
        BillingClient.clearPurchases();
        newProcess();
        mainScreen();
        idle(CLIP_MS + 100);
        // With no purchase held, the main screen opens its yearly subscription gate, which is
        // closed here before settings are opened.
        withText(Globals.mainScreenFragment.subscriptionGate_yearly, "Close").performClick();
        click(R.id.settingsButton);
        click(R.id.reminderSwitch);
        // Without the subscription the switch brings up this dialog, stays off and schedules no
        // alarm.
        assertEquals("Subscription Required", shadowOf(dialog()).getTitle().toString());
        assertFalse(((Switch) view(R.id.reminderSwitch)).isChecked());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void instructionsOpenFromSettingsAndBackReturns() {
        subscriber();
        click(R.id.settingsButton);
        click(R.id.instructionsButton);
        assertTrue(showing(Constants.instructionsTag));
        // The instructions come from a page bundled in the app's assets rather than from the
        // network.
        assertEquals("file:///android_asset/html/Instructions/Instructions.html", shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
        assertNotNull(((ImageView) view(R.id.bgImage)).getDrawable());
        click(R.id.backButton);
        assertTrue(showing(Constants.settingsTag));
        // The system back key, unlike the screen's back button, leads from settings to the main
        // screen after a short idle.
        app.onBackPressed();
        idle(50);
        assertTrue(Globals.mainScreenFragment.isVisible());
    }

    @Test
    public void moreAppsShowsTheAuthorsPageAndBackReturns() {
        subscriber();
        idle(800);
        click(R.id.moreAppsButton);
        assertTrue(showing(Constants.webViewTag));
        // The page loaded is whatever Globals.moreAppsUrl holds, so the test follows that value
        // rather than a fixed address.
        assertEquals(Globals.moreAppsUrl, shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
        assertNotNull(((ImageView) view(R.id.headerImage)).getDrawable());
        click(R.id.backButton);
        assertTrue(Globals.mainScreenFragment.isVisible());
    }
}
