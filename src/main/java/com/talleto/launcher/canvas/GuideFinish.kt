/*
 * Packages finishGuide as a no-argument callback, capturing the guide step, the map of step target
 * rects, the scope, the guideDoneAt state and the context that finishGuide receives.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

import kotlinx.coroutines.CoroutineScope

/** 结束引导。 */
internal class GuideFinish(
    private val guideStep: MutableState<Int>, private val guideTargets: SnapshotStateMap<Int, Rect>,
    private val scope: CoroutineScope, private val guideDoneAt: MutableState<Long>, private val context: Context,
) : () -> Unit {
    override fun invoke() = finishGuide(guideStep, guideTargets, scope, guideDoneAt, context)
}
