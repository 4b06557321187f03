/*
 * Holds one settings category's id, title, subtitle, display character and a colour stored as a
 * Long.
 */
package com.talleto.launcher.canvas

internal data class SettingsCategory(
    val id: Int,
    val title: String,
    val subtitle: String,
    val char: String,
    val color: Long,
)
