package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps on the sheet without doing anything with them. */
suspend fun PointerInputScope.detectSettingsTaps() {
    // The empty onTap still makes the detector claim taps on the sheet.
    detectTapGestures(onTap = {})
}
