/*
 * Builds a remembered callback that takes a whole style s and wraps it with ConstantStyle, so the
 * earlier value is discarded. It passes that transform with onStyle and style to
 * appearancePageUpdate and is rebuilt when either key changes.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talleto.launcher.data.WidgetStyle

@Composable
internal fun ConstantStyleUpdate(onStyle: (WidgetStyle) -> Unit, style: WidgetStyle): (WidgetStyle) -> Unit = remember(onStyle, style) { { s -> appearancePageUpdate(onStyle, style, ConstantStyle(s)) } }
