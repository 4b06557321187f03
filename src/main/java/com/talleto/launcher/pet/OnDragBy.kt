/*
 * Default drag callback taking no arguments; invoking it does nothing.
 */
package com.talleto.launcher.pet

/** 默认的拖动回调：空操作。 */
internal object OnDragBy : () -> Unit {
    override fun invoke() {}
}
