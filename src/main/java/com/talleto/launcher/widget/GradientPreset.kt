/*
 * Pairs a display name with the GradientSpec it stands for.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.GradientSpec

data class GradientPreset(val name: String, val spec: GradientSpec)
