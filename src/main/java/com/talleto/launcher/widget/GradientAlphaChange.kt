/*
 * Builds a remembered callback that takes a nullable Long a and passes GradientAlphaStyle(grad, a)
 * with onStyle and style to appearancePageUpdate. It is rebuilt when onStyle, style or grad
 * changes.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

@Composable
internal fun GradientAlphaChange(grad: GradientSpec, onStyle: (WidgetStyle) -> Unit, style: WidgetStyle): (Long?) -> Unit = remember(onStyle, style, grad) { { a -> appearancePageUpdate(onStyle, style, GradientAlphaStyle(grad, a)) } }
