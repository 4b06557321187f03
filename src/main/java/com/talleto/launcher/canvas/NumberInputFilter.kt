/*
 * Text-change handler that accepts only short, all-digit input.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class NumberInputFilter(
    private val input: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(filtered: String) {
        // Edits longer than five characters or containing non-digits are dropped, so input keeps
        // its previous value.
        if (filtered.length <= 5 && filtered.all { it.isDigit() }) input.value = filtered
    }
}
