/*
 * Returns a reset callback that sets the drag value back to null.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

internal fun systemSliderRowOnReset_108eae(
    dragValue: MutableState<Float?>,
): () -> Unit = { dragValue.value = null }
