/*
 * Identity Int mapping that returns every input as it is.
 */
package com.talleto.launcher.canvas

private object PortalIdMapper3 : (Int) -> Int {
    override fun invoke(it: Int): Int = it
}
