/*
 * Does nothing when invoked, serving as an empty no-argument action.
 */
package com.talleto.launcher.dock

private object DockBarLayerEmptyAction7 : () -> Unit {
    override fun invoke() {}
}
