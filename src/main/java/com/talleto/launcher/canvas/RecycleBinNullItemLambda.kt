/*
 * Remembers a callback that accepts any value and always returns null.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun RecycleBinNullItemLambda() = remember { { _: Any? -> null } }
