/*
 * Writes each text it receives into query, so readers of that state recompose.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

class NotifyAppQueryChange(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
