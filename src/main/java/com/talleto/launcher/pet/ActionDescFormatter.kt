/*
 * Joins an action name and its description as "name=desc"; for example ("wave", "hi") gives
 * "wave=hi".
 */
package com.talleto.launcher.pet

internal val ActionDescFormatter: (Pair<String, String>) -> CharSequence =
    { (a, d) -> "$a=$d" }
