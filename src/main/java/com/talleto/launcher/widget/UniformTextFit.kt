/*
 * Style transform returning a copy whose textFit is the string UNIFORM.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal object UniformTextFit : (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle) = it.copy(
        textFit = "UNIFORM"
    )
}
