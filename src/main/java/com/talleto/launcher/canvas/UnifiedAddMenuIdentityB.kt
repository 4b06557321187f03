/*
 * Singleton (Int) -> Int function returning its input value as is.
 */
package com.talleto.launcher.canvas

internal object UnifiedAddMenuIdentityB : (Int) -> Int {
    override fun invoke(value: Int) = value
}
