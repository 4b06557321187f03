/*
 * Increments a shared Compose counter so that anything reading it observes a change.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 触发重新抓取（reloadKey++） */
class ReloadAction(private val reloadKey: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        reloadKey.value++
    }
}
