/*
 * Wraps closeDrawer in a no-argument function object, so it can be passed as a callback that
 * carries the scope, progress animation, SystemOps and drawer flags the helper needs.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** 关闭应用抽屉 */
internal class CloseDrawerAction(
    private val scope: CoroutineScope,
    private val drawerProgress: Animatable<Float, AnimationVector1D>,
    private val sys: SystemOps,
    private val drawerOpen: MutableState<Boolean>,
    private val drawerSettled: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeDrawer(scope, drawerProgress, sys, drawerOpen, drawerSettled)
    }
}
