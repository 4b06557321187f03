/*
 * Writes one info-level line to the Android log under the caller's tag.
 */
package com.talleto.launcher.pet

import android.util.Log

/** 应用日志：按标签记一行。 */
object AppLog {
    fun line(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
