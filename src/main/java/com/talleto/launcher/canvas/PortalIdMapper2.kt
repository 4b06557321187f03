/*
 * Identity mapping from Int to Int that returns its argument unchanged.
 */
package com.talleto.launcher.canvas

private object PortalIdMapper2 : (Int) -> Int {
    override fun invoke(it: Int): Int = it
}
