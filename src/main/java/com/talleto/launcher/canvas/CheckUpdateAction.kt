/*
 * Click handler that starts a new CheckUpdateTask in the given scope on each click, so every check
 * runs as its own coroutine.
 */
package com.talleto.launcher.canvas

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CheckUpdateAction(
    private val aboutScope: CoroutineScope,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        aboutScope.launch { CheckUpdateTask(ctx)() }
    }
}
