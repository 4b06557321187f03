/*
 * Rereads the rotate setting into Compose state each time the observed setting changes.
 */
package com.talleto.launcher.widget

import android.content.Context
import android.database.ContentObserver
import androidx.compose.runtime.MutableState

internal class RotateOnObserver(
    private val context: Context,
    private val on: MutableState<Boolean>,
) : ContentObserver(null) {
    override fun onChange(selfChange: Boolean) {
        on.value = context.contentResolver.readRotateOn()
    }
}
