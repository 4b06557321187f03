/*
 * Stores the value for a named gesture slot through the launcher repository.
 */
package com.talleto.launcher

import android.content.Context

import com.talleto.launcher.data.LauncherRepository

suspend fun setGestureBinding(context: Context, slot: String, value: String) {
    LauncherRepository.setGestureBinding(context, slot, value)
}
