package com.talleto.launcher.data

/**
 * 壁纸来源。
 */
enum class WallpaperSource { SYSTEM, CUSTOM, BUILTIN, SKIN }
