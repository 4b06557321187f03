/*
 * Same no-argument action shape as the 90° action, but each invoke emits angle 0.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.GradientSpec

/** 把渐变角度设为 0°。 */
internal class GradientZeroDegreeAction(private val onChange: (GradientSpec) -> Unit, private val grad: GradientSpec) : () -> Unit {
    override fun invoke() = onChange(grad.copy(angle = 0f))
}
