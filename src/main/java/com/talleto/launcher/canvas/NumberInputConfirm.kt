/*
 * Click action that passes onConfirm and the current text state to tryConfirm.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class NumberInputConfirm(
    private val onConfirm: (Float) -> Unit,
    private val input: MutableState<String>,
) : () -> Unit {
    override fun invoke() = tryConfirm(onConfirm, input)
}
