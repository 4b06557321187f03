package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/**
 * onValueChange for the bar's query field: stores the typed text.
 */
private class GlobalSearchQueryChange(
    private val query: MutableState<String>
) : (String) -> Unit {
    override fun invoke(p1: String) {
        // Every edit replaces the whole query, with no trimming here.
        query.value = p1
    }
}
