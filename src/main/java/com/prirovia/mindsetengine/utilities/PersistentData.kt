package com.prirovia.mindsetengine.utilities

import com.prirovia.mindsetengine.Globals
import java.io.File

/**
 * Small state files in the app's files folder: the start of the current free week and the trial
 * marker.
 */
object PersistentData {

    private fun file(name: String) = File(Globals.applicationContext.filesDir, name)

    /** The start of the current free week in milliseconds, 0 before the first one. */
    fun readFileWeekly(): Long = file("weekly").takeIf { it.exists() }?.readText()?.toLongOrNull() ?: 0L

    fun saveFileWeekly(millis: Long) = file("weekly").writeText(millis.toString())

    /** True once the trial reading has been shown in full. */
    fun readFileOMTrial(): Boolean = file("omtrial").exists()

    fun saveFileOMTrial() = file("omtrial").writeText("1")
}
