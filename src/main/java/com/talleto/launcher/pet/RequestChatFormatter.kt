/*
 * Formats a device and name pair as "name(dev)"; for example ("7", "Bear") gives "Bear(7)".
 */
package com.talleto.launcher.pet

internal val RequestChatFormatter: (Pair<String, String>) -> CharSequence =
    { (dev, name) -> "$name($dev)" }
