/*
 * Builds a remembered no-argument callback that first calls onBgTabOverride with null and then
 * passes onStyle, style and ClearFileNameStyle() to appearancePageUpdate. It is rebuilt only when
 * one of its three inputs changes.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talleto.launcher.data.WidgetStyle

@Composable
internal fun ClearFileNameUpdate(onStyle: (WidgetStyle) -> Unit, style: WidgetStyle, onBgTabOverride: (String?) -> Unit): () -> Unit = remember(onStyle, style, onBgTabOverride) { { onBgTabOverride(null).also { appearancePageUpdate(onStyle, style, ClearFileNameStyle()) } } }
