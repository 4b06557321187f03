/*
 * Takes three strings, ignores all of them, and does nothing when invoked.
 */
package com.talleto.launcher.dock

private object DockBarLayerThreeStringNoOp10 : (String, String, String) -> Unit {
    override fun invoke(first: String, second: String, third: String) {}
}
