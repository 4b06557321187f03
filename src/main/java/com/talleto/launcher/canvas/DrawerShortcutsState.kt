package com.talleto.launcher.canvas

/** Holder for the drawer's shortcut entries. */
class DrawerShortcutsState(
    val entries: List<DrawerShortcutEntry> = emptyList(),
    /** Whether a host hint tile should be shown. */
    val showHostHint: Boolean = false,
)
