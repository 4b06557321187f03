/*
 * Keyboard-action counterpart of NumberInputConfirm: the IME action runs the same tryConfirm call
 * with the same state, and the KeyboardActionScope is ignored.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

internal class NumberInputImeConfirm(
    private val onConfirm: (Float) -> Unit,
    private val input: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) = tryConfirm(onConfirm, input)
}
