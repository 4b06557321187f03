/*
 * Returns a lambda that reads the viewport's current value on each call.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal fun ViewportGetter(viewport: MutableState<ViewportState>): () -> ViewportState = { viewport.value }
