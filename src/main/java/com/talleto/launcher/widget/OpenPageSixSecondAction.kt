/*
 * Remembered action that calls onOpenPage(6) and is kept across recompositions until a different
 * onOpenPage instance arrives.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun OpenPageSixSecondAction(onOpenPage: (Int) -> Unit): () -> Unit =
    remember(onOpenPage) { { onOpenPage(6) } }
