/*
 * Returns a callback that records the dragged value in state, then forwards it to onSet.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

internal fun systemSliderRowDragValueSetter_180cfd(
    onSet: (Float) -> Unit,
    dragValue: MutableState<Float?>,
): (Float) -> Unit =
    {
        dragValue.value = it
        onSet(it)
    }
