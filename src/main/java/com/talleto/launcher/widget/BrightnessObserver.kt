/*
 * Rereads screen brightness into Compose state whenever the observed setting changes, and ignores
 * the selfChange flag.
 */
package com.talleto.launcher.widget

import android.content.ContentResolver
import android.database.ContentObserver
import androidx.compose.runtime.MutableState

internal class BrightnessObserver(
    private val resolver: ContentResolver,
    private val status: MutableState<BrightnessStatus>,
) : ContentObserver(null) {
    override fun onChange(selfChange: Boolean) {
        status.value = resolver.readBrightness()
    }
}
