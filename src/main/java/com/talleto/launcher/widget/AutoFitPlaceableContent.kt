/*
 * Wraps composable content in a new lambda that just invokes it.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.Composable

@Composable
internal fun AutoFitPlaceableContent(
    content: @Composable () -> Unit,
): @Composable () -> Unit = { content() }
