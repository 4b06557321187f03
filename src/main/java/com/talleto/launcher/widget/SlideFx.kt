/*
 * Lists the transition effects a slideshow can use between slides.
 */
package com.talleto.launcher.widget

/** 幻灯片切换的动画效果。 */
internal enum class SlideFx { FADE, COVER_LEFT, COVER_RIGHT, COVER_UP, COVER_DOWN,
    ZOOM_IN, ZOOM_OUT, ROLL_IN, PAGE_FLIP, MOSAIC }
