/*
 * Maps each Int to itself, for any (Int) -> Int parameter.
 */
package com.talleto.launcher.canvas

internal object IdentityIntFunction2 : (Int) -> Int {
    override fun invoke(px: Int) = px
}
