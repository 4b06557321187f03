package com.talleto.launcher.pet

/** arc 联系人（[dev] = 对端设备号） */
data class ArcContact(val dev: String, val name: String, val avatar: String = "")
