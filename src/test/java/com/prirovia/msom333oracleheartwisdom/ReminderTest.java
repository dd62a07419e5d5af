/*
 * Tests the daily reminder. The tests cover how an alarm is set and cancelled, how the boot
 * receiver is turned on and off with it, and the notification AlarmReceiver posts, first plain and
 * then as an alarm with a sound for the hour. They also check that opening the alarm's
 * notification plays a whole reading, and that the alarm comes back after a boot. newProcess
 * empties Globals between steps, so the receivers and a launch from the notification run as they
 * would in a new process. assertDailyAlarmAt checks the next scheduled alarm by its time of day,
 * its type, its interval and its target.
 */
package com.prirovia.msom333oracleheartwisdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

/** The daily reminder's alarm, its notification, playing from it, and the boot. */
public class ReminderTest extends AppHost {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms.
     */
    static final long DAY = 24 * 3600 * 1000L;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The alarm is a daily RTC_WAKEUP one for AlarmReceiver at hours:minutes, within a day from now. */
    static void assertDailyAlarmAt(int hours, int minutes) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The wait must be positive and at most one day: a time already passed today must be set
        // for tomorrow, not fired now.
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Compared as minutes of the day: for example, 18:00 gives 18 × 60 + 0 = 1080.
        assertEquals(hours * 60 + minutes, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(DAY, alarm.getIntervalMs());
        // The alarm's PendingIntent must wrap an intent aimed at AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    static Calendar minuteAgo() {
        Calendar minuteAgo = Calendar.getInstance();
        // A time one minute gone has already passed today, so the app must schedule it nearly a
        // full day ahead.
        minuteAgo.add(Calendar.MINUTE, -1);
        return minuteAgo;
    }

    @Test
    public void theAlarmIsSetForItsNextTimeAndCancellingDisablesTheBootReceiver() {
        launch(launcherIntent());
        Calendar ago = minuteAgo();
        int hours = ago.get(Calendar.HOUR_OF_DAY), minutes = ago.get(Calendar.MINUTE);
        Globals.setCancelAlarm.setAlarm(hours, minutes, app);
        assertDailyAlarmAt(hours, minutes);
        // Setting the alarm turns the boot receiver on, so that the alarm can be set again after a
        // reboot.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        Globals.setCancelAlarm.cancelAlarm();
        // Cancelling removes every scheduled alarm and turns the boot receiver back off.
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void theNotificationShowsATextAndAsAnAlarmTheSoundOfTheTimeOfDay() throws Exception {
        launch(launcherIntent());
        // the receiver's own process: Globals are empty
        newProcess();
        // An empty intent is enough; the receiver takes what it needs from the stored settings.
        new AlarmReceiver().onReceive(context(), new Intent());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
        Notification plain = notifications.getNotification(0);
        assertEquals("333 Oracle of Heart Wisdom", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text shown must be one of the stored notification texts.
        assertTrue(UserDefaults.INSTANCE.getNotificationText(context()).contains(plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertEquals(R.drawable.notification_icon, plain.getSmallIcon().getResId());
        assertNull(plain.sound);
        // The PendingIntent may hold several intents; the last one is the one that opens the app.
        Intent open = last(shadowOf(plain.contentIntent).getSavedIntents());
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertNull(open.getStringExtra("notification"));

        UserDefaults.INSTANCE.setUseAsAlarm(true, context());
        new AlarmReceiver().onReceive(context(), new Intent());
        Notification alarm = notifications.getNotification(0);
        // Android fixes a channel's sound once the channel is created, and here the plain channel
        // is deleted when the alarm form is posted.
        assertTrue(notifications.isChannelDeleted(plain.getChannelId()));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Before 12 the morning sound plays, from 12 to 16 the afternoon sound, and from 17 on the
        // evening sound; at 14, for example, it is the afternoon sound.
        String sound = "android.resource://com.prirovia.msom333oracleheartwisdom/raw/alarm_" + (hour < 12 ? "morning" : hour < 17 ? "afternoon" : "evening");
        assertEquals(sound, alarm.sound.toString());
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(sound, manager.getNotificationChannel(alarm.getChannelId()).getSound().toString());
        // The alarm's opening intent carries the "notification" extra that the plain one lacks.
        assertEquals("notification", last(shadowOf(alarm.contentIntent).getSavedIntents()).getStringExtra("notification"));
    }

    static Intent last(Intent[] intents) {
        // The array must not be empty, or the index is -1 and the call throws.
        return intents[intents.length - 1];
    }

    @Test
    public void openingTheAlarmsNotificationPlaysTheWholeReading() throws Exception {
        // A stored purchase makes this a subscriber, so the whole reading can play.
        BillingClient.recordPurchase(MONTHLY);
        launch(launcherIntent());
        UserDefaults.INSTANCE.setUseAsAlarm(true, context());
        // The receiver runs with empty Globals, as in its own process.
        newProcess();
        new AlarmReceiver().onReceive(context(), new Intent());
        Notification notification = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);

        // Emptied again, so the launch from the notification starts as in a new process.
        newProcess();
        launch(last(shadowOf(notification.contentIntent).getSavedIntents()));
        assertTrue(Globals.continuousFromAlarm);
        begin();
        // 9000 ms leaves time for all three messages of the reading to play.
        idle(9000);
        for (int title : new int[]{R.id.titleText13, R.id.titleText23, R.id.titleText33})
            assertTrue(((TextView) view(title)).getText().length() > 0);
        // The flag is cleared once the reading has played through.
        assertFalse(Globals.continuousFromAlarm);
    }

    @Test
    public void afterABootTheReminderComesBackAtItsSavedTime() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new BootReceiver().onReceive(context(), boot);
        // With no time saved, the boot sets the reminder for 18:00.
        assertDailyAlarmAt(18, 0);

        // a time already passed today comes back tomorrow
        Globals.applicationContext = context();
        Calendar ago = minuteAgo();
        int hours = ago.get(Calendar.HOUR_OF_DAY), minutes = ago.get(Calendar.MINUTE);
        // The time is stored as "hours,minutes".
        UserDefaults.INSTANCE.setNotificationsTime(hours + "," + minutes);
        new BootReceiver().onReceive(context(), boot);
        assertDailyAlarmAt(hours, minutes);
        // The second boot replaces the first alarm rather than adding another.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
    }
}
