/*
 * Integer callback that ignores its argument and has no effect.
 */
package com.talleto.launcher.widget

internal object TextPageNoOp : Function1<Int, Unit> {
    override fun invoke(it: Int) = Unit
}
