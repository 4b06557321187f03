/*
 * Binds a gradient and callback into a no-argument action; if the gradient is custom, invoking it
 * does nothing.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.GradientSpec

/** 非自定义角度时把渐变角度设为 45°。 */
internal class GradientFortyFiveDegreeAction(private val isCustom: Boolean, private val onChange: (GradientSpec) -> Unit, private val grad: GradientSpec) : () -> Unit {
    override fun invoke() { if (!isCustom) onChange(grad.copy(angle = 45f)) }
}
