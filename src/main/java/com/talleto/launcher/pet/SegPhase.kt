package com.talleto.launcher.pet

/** 分段播放的阶段：入场 / 循环 / 出场。 */
enum class SegPhase { IN, LOOP, OUT }
