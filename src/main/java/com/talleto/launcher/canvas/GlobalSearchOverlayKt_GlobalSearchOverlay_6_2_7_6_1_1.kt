package com.talleto.launcher.canvas

import com.talleto.launcher.data.AppInfo

// 以包名作为 App 的键
internal val appPackageKey: (AppInfo) -> Any = { it.packageName }
