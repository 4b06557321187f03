package com.talleto.launcher.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Unlike BuiltinIcon, tile gets no 24×24 scaling; it uses the DrawScope as handed.
 */
class BuiltinPattern(
    val id: String,
    val name: String,
    val tile: DrawScope.(Color) -> Unit,
)
