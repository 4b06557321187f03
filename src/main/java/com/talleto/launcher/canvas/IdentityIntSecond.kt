/*
 * Returns its Int argument unchanged, so for example 3 gives 3.
 */
package com.talleto.launcher.canvas

internal object IdentityIntSecond : (Int) -> Int {
    override fun invoke(p1: Int): Int = p1
}
