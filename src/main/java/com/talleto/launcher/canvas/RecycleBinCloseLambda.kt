/*
 * Remembers an Offset callback that ignores the position and calls onClose, rebuilt only when
 * onClose changes.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset

@Composable
private fun RecycleBinCloseLambda(onClose: () -> Unit) =
    remember(onClose) { { _: Offset -> onClose() } }
