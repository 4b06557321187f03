/*
 * Takes a single string, ignores it, and does nothing when invoked.
 */
package com.talleto.launcher.dock

private object DockBarLayerStringNoOp5 : (String) -> Unit {
    override fun invoke(value: String) {}
}
