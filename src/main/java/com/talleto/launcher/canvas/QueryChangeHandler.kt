package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

// Writes the typed search text back into the query state.
internal class QueryChangeHandler(private val query: MutableState<String>) : (String) -> Unit {
    /**
     * Stores the raw text untrimmed, replacing the previous value on every change.
     */
    override fun invoke(value: String) { query.value = value }
}
