/*
 * Stateless singleton no-argument callback whose body is empty.
 */
package com.talleto.launcher.dock

/** 默认空回调 */
private object DockItemFreeNoOp : () -> Unit {

    override fun invoke() {}
}
