/*
 * Rereads whether mobile data is on into Compose state each time the observed setting changes.
 */
package com.talleto.launcher.widget

import android.content.Context
import android.database.ContentObserver
import androidx.compose.runtime.MutableState

internal class MobileDataObserver(
    private val context: Context,
    private val on: MutableState<Boolean>,
) : ContentObserver(null) {
    override fun onChange(selfChange: Boolean) {
        on.value = context.readMobileDataOn()
    }
}
