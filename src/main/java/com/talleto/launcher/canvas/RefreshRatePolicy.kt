package com.talleto.launcher.canvas

/** 刷新率策略：自动/锁 60Hz/锁最高。 */
enum class RefreshRatePolicy { AUTO, LOCK_60, LOCK_MAX }
