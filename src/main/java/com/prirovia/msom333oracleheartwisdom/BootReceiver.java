/*
 * Re-registers the daily reminder after the device boots, from the stored "hours,minutes" time, in
 * the same way SetCancelAlarm.setAlarm does.
 */
package com.prirovia.msom333oracleheartwisdom;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prirovia.mindsetengine.UserDefaults;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcast actions are ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            String alarmTime = UserDefaults.INSTANCE.getNotificationsTime(context);

            // With no stored time, the reminder defaults to 18:00.
            if (alarmTime == null || alarmTime.length() == 0)
                alarmTime = "18,0";

            String[] segs = alarmTime.split(",");

            // For example, "7,30" gives 7 and 30; a value without a comma or number fails at this
            // step.
            int hours = Integer.valueOf(segs[0]);
            int minutes = Integer.valueOf(segs[1]);

            // Set the alarm here

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Request code 0 and an equal intent match SetCancelAlarm's PendingIntent, so a later
            // cancel finds this alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);

            // Set the alarm to start at the specified times

            Calendar calendar = Calendar.getInstance();

            long currentTime = System.currentTimeMillis();
            // Only the hour and minute are replaced; seconds keep their current values.
            calendar.setTimeInMillis(currentTime);
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);

            // if the time has already passed today, start at that time tomorrow

            if (calendar.getTimeInMillis() < currentTime)

                calendar.add(Calendar.DAY_OF_MONTH, 1);

            // For example, booting at 19:00 with an 18:00 setting schedules the first alarm
            // tomorrow at 18:00, then every day after.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

            ComponentName receiver = new ComponentName(context, BootReceiver.class);
            PackageManager pm = context.getPackageManager();

            // Keeps this receiver enabled so the alarm is restored after the next reboot as well.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

        }
    }
}
