package com.talleto.launcher.widget

/** 系统音量：当前级数 + 该流最大级数 */
internal data class VolumeStatus(val level: Int, val max: Int)
