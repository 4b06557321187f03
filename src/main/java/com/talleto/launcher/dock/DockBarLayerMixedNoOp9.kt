/*
 * Takes two strings and an index, ignores all three, and does nothing.
 */
package com.talleto.launcher.dock

private object DockBarLayerMixedNoOp9 : (String, String, Int) -> Unit {
    override fun invoke(first: String, second: String, index: Int) {}
}
