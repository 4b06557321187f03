/*
 * Serves as a placeholder guide action whose invocation changes nothing.
 */
package com.talleto.launcher.pet

// 空操作。
internal object NoOpGuideAction : () -> Unit {
    override fun invoke() {}
}
