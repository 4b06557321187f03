/*
 * Opens the first message in the list; on an empty list, first() throws NoSuchElementException.
 */
package com.talleto.launcher.notify

import android.content.Context

internal class OpenFirstMessage(private val context: Context, private val all: List<NotifyMessage>) : () -> Unit {
    override fun invoke() {
        openMessage(context, all.first())
    }
}
