/*
 * Takes an id and four edge values (left, top, right, bottom) and does nothing with them.
 */
package com.talleto.launcher.dock

private object DockBarLayerFloatsNoOp6 : (String, Float, Float, Float, Float) -> Unit {
    override fun invoke(
        id: String,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ) {
    }
}
