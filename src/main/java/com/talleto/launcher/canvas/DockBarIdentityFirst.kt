/*
 * Returns its Int argument unchanged wherever an (Int) -> Int is expected.
 */
package com.talleto.launcher.canvas

/** 恒等映射。 */
internal object DockBarIdentityFirst : (Int) -> Int {
    override fun invoke(it: Int): Int = it
}
