/*
 * Formats one gesture-binding map entry as key=value for joining.
 */
package com.talleto.launcher.data

internal val serializeGestureBinding: (Map.Entry<String, String>) -> CharSequence = { "${it.key}=${it.value}" }
