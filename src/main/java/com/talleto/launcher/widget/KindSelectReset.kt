/*
 * Selects the given kind and clears the URL input, but only when the kind actually changes.
 * Picking the current kind keeps the URL typed so far.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

internal class KindSelectReset(
    private val value: String,
    private val kindDelegate: MutableState<String>,
    private val urlInputDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (kindDelegate.value != value) {
            kindDelegate.value = value
            urlInputDelegate.value = ""
        }
    }
}
