package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Rect

/** Default taskbar icon long-press callback: none. */
internal object LocalTaskbarIconLongPressDefault : () -> ((RunningApp, Rect) -> Unit)? {
    /**
     * A null callback means a long-press on a taskbar icon does nothing.
     */
    override fun invoke(): ((RunningApp, Rect) -> Unit)? = null
}
