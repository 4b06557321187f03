/*
 * Picks a shortcut label: trimmed short label, else trimmed long label, else the id.
 */
package com.talleto.launcher.data

import android.content.pm.ShortcutInfo

fun ShortcutInfo.displayLabel(): String =
    shortLabel?.toString()?.trim().takeUnless { it.isNullOrEmpty() }
        ?: longLabel?.toString()?.trim().takeUnless { it.isNullOrEmpty() }
        ?: id
