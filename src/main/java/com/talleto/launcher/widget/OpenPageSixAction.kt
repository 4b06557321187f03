/*
 * Remembered action that calls onOpenPage with page index 6 and is rebuilt only when onOpenPage
 * changes.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun OpenPageSixAction(onOpenPage: (Int) -> Unit): () -> Unit =
    remember(onOpenPage) { { onOpenPage(6) } }
