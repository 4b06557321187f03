package com.talleto.launcher.widget

/** What the z-order controls do. */
object ZOrderAction {
    /**
     * Plain String constants, not an enum; each value equals its name.
     */
    const val TOP = "TOP"
    const val UP = "UP"
    const val DOWN = "DOWN"
    const val BOTTOM = "BOTTOM"
}
