package com.prirovia.msom333oracleheartwisdom;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prirovia.mindsetengine.Globals;

import java.util.Calendar;

/**
 * Schedules or cancels the daily reminder. It keeps the AlarmManager and PendingIntent in Globals
 * so cancelAlarm can reach them.
 */
public class SetCancelAlarm extends com.prirovia.mindsetengine.classes.SetCancelAlarm {

    /**
     * Keeps the AlarmManager and the reminder's PendingIntent in Globals. Request code 0 matches
     * BootReceiver's PendingIntent, so this equal intent also finds an alarm that BootReceiver or
     * an earlier process set.
     */
    static void findAlarm(Context context) {
        Globals.alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Globals.alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
    }

    @Override
    public void setAlarm(int hours, int minutes, Context context) {

        findAlarm(context);


        // Set the alarm to start at the specified times

        Calendar calendar = Calendar.getInstance();
        long currentTime = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);

        // if the time has already passed today, start at that time tomorrow

        if (calendar.getTimeInMillis() < currentTime)

            calendar.add(Calendar.DAY_OF_MONTH, 1);

        Globals.alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, Globals.alarmIntent);

        // enable BootReceiver (set time will be saved after reboot)

        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

    }

    @Override
    public void cancelAlarm() {

        findAlarm(Globals.applicationContext);

        Globals.alarmMgr.cancel(Globals.alarmIntent);

        // Globals.applicationContext must already be set, which SplashActivity.onCreate does.
        ComponentName receiver = new ComponentName(Globals.applicationContext, BootReceiver.class);
        PackageManager pm = Globals.applicationContext.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

    }

}
