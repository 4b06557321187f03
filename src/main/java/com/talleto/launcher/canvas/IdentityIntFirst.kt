/*
 * Returns its Int argument unchanged, so for example 5 gives 5.
 */
package com.talleto.launcher.canvas

internal object IdentityIntFirst : (Int) -> Int {
    override fun invoke(p1: Int): Int = p1
}
