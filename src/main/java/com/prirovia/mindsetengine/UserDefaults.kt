package com.prirovia.mindsetengine

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's stored settings and state, kept in SharedPreferences under each property's name.
 * Members without a Context use Globals.applicationContext; the ones the receivers call take their
 * Context, because a receiver may run in a fresh process where Globals is still empty.
 */
object UserDefaults {

    private fun prefs(context: Context = Globals.applicationContext): SharedPreferences =
        context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)

    /** A Boolean, Int, Float or String? value stored under the property's name. */
    private class Stored<T>(private val default: T) : ReadWriteProperty<UserDefaults, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: UserDefaults, property: KProperty<*>): T {
            val p = prefs()
            return when (default) {
                is Boolean -> p.getBoolean(property.name, default)
                is Int -> p.getInt(property.name, default)
                is Float -> p.getFloat(property.name, default)
                else -> p.getString(property.name, default as String?)
            } as T
        }

        override fun setValue(thisRef: UserDefaults, property: KProperty<*>, value: T) {
            val e = prefs().edit()
            when (value) {
                is Boolean -> e.putBoolean(property.name, value)
                is Int -> e.putInt(property.name, value)
                is Float -> e.putFloat(property.name, value)
                else -> e.putString(property.name, value as String?)
            }
            e.apply()
        }
    }

    private val listType = object : TypeToken<ArrayList<String>>() {}.type

    private fun readList(p: SharedPreferences, key: String): ArrayList<String>? =
        p.getString(key, null)?.let { Gson().fromJson<ArrayList<String>>(it, listType) }

    private fun writeList(p: SharedPreferences, key: String, list: ArrayList<String>?) =
        p.edit().putString(key, list?.let { Gson().toJson(it) }).apply()

    var hasSubscription by Stored(false)
    var notificationsOn by Stored(false)
    /** 1, 2 or 3 messages; 0 until the main screen first sets it. */
    var numReadingSelection by Stored(0)
    /** The JSON of the current reading that MSAudioQueue builds; "" when there is none. */
    var dailyDataS by Stored("")
    /** The date of the last reading built, as "day-month-year" (1-based month, no padding). */
    var lastDate by Stored("")
    var backgroundVolume by Stored(0.5f)
    var runContinuous by Stored(false)
    var dayWaitGateShown by Stored(false)
    var reviewPromoCount by Stored(0)
    val notificationDialogShown by Stored(false)

    fun setNotificationDialogShown() = prefs().edit().putBoolean("notificationDialogShown", true).apply()

    /** Saved readings, newest first, each "name|messages|time|dailyData"; null before the first save. */
    var savedReadings: ArrayList<String>?
        get() = readList(prefs(), "savedReadings")
        set(value) = writeList(prefs(), "savedReadings", value)

    /** The reminder time as "hours,minutes"; null until a reminder is set. */
    fun setNotificationsTime(time: String) = prefs().edit().putString("notificationsTime", time).apply()
    fun getNotificationsTime(context: Context): String? = prefs(context).getString("notificationsTime", null)

    fun getUseAsAlarm(context: Context) = prefs(context).getBoolean("useAsAlarm", false)
    fun setUseAsAlarm(useAsAlarm: Boolean, context: Context) = prefs(context).edit().putBoolean("useAsAlarm", useAsAlarm).apply()

    fun getAppTitle(context: Context): String? = prefs(context).getString("appTitle", null)
    fun setAppTitle(title: String, context: Context) = prefs(context).edit().putString("appTitle", title).apply()

    fun setTestString(text: String, context: Context) = prefs(context).edit().putString("testString", text).apply()

    fun getNotificationChannelId(context: Context): String? = prefs(context).getString("notificationChannelId", null)
    fun setNotificationChannelId(id: String, context: Context) = prefs(context).edit().putString("notificationChannelId", id).apply()

    fun getNotificationText(context: Context) = readList(prefs(context), "notificationText") ?: ArrayList()
    fun setNotificationText(texts: ArrayList<String>, context: Context) = writeList(prefs(context), "notificationText", texts)

    /** The names of the raw resources, from which AlarmReceiver picks the alarm sound. */
    fun getNotificationAlarmFiles(context: Context) = readList(prefs(context), "notificationAlarmFiles") ?: ArrayList()
    fun setNotificationAlarmFiles(files: ArrayList<String>, context: Context) = writeList(prefs(context), "notificationAlarmFiles", files)
}
