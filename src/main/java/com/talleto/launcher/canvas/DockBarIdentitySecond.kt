/*
 * Returns its Int argument unchanged, the same behavior as DockBarIdentityFirst.
 */
package com.talleto.launcher.canvas

internal object DockBarIdentitySecond : (Int) -> Int {
    override fun invoke(it: Int): Int = it
}
