/*
 * Builds a remembered callback that takes a Boolean and passes TiledStyle(v) with onStyle and
 * style to appearancePageUpdate. It is rebuilt whenever onStyle or style changes.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talleto.launcher.data.WidgetStyle

@Composable
internal fun TiledStyleUpdate(onStyle: (WidgetStyle) -> Unit, style: WidgetStyle): (Boolean) -> Unit = remember(onStyle, style) { { v -> appearancePageUpdate(onStyle, style, TiledStyle(v)) } }
