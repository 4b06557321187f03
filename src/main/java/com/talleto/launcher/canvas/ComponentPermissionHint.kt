package com.talleto.launcher.canvas

/**
 * Either trailing field may be null, so a hint can carry neither.
 */
data class ComponentPermissionHint(
    val widgetName: String,
    val permissionName: String,
    val message: String,
    val runtimePermission: String? = null,
    val settingsAction: String? = null,
)
