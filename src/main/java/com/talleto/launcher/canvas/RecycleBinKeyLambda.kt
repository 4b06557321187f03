/*
 * Remembers, for the composition's lifetime, a key function that combines an entry's widget id and
 * deletedAt with +.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talleto.launcher.data.RecycleBinEntry

@Composable
private fun RecycleBinKeyLambda() = remember { { it: RecycleBinEntry -> it.widget.id + it.deletedAt } }
