package com.talleto.launcher.canvas

/** 气泡展开方向。 */
internal enum class BubbleSide { LEFT, RIGHT, UP, DOWN }
