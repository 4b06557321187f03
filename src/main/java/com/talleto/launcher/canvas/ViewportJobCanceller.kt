/*
 * Cancels the viewport animation job held in the state, if any, and does nothing when it is null.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** 取消正在进行的视口动画协程。 */
internal class ViewportJobCanceller(private val viewportAnimJob: MutableState<Job?>) : () -> Unit {
    override fun invoke() {
        viewportAnimJob.value?.cancel()
    }
}
