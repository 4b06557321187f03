/*
 * Sets recycleOpenState to true, and a repeat call while it is open changes nothing.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 打开回收站。 */
internal class OpenRecycleBinAction(private val recycleOpenState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { recycleOpenState.value = true }
}
