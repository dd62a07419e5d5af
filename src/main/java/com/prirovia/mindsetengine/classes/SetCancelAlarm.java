package com.prirovia.mindsetengine.classes;

import android.content.Context;

/**
 * Schedules and cancels the daily reminder; the app supplies the implementation through
 * Globals.setCancelAlarm.
 */
public abstract class SetCancelAlarm {
    public abstract void setAlarm(int hours, int minutes, Context context);

    public abstract void cancelAlarm();
}
