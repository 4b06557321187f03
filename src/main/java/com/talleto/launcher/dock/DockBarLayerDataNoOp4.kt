/*
 * Takes a dock bar and ignores it, serving as a do-nothing bar callback.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

private object DockBarLayerDataNoOp4 : (DockBarData) -> Unit {
    override fun invoke(bar: DockBarData) {}
}
