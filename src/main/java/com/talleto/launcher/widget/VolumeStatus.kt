package com.talleto.launcher.widget

/** 系统音量：当前级数 + 该流最大级数 */
private data class VolumeStatus(val level: Int, val max: Int)
