/*
 * A click handler that deliberately does nothing when invoked.
 */
package com.talleto.launcher.canvas

internal object XiaozhiNoOpAction : Function0<Unit> {
    override fun invoke() {}
}
