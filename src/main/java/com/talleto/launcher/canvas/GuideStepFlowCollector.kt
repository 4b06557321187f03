/*
 * Collects settings and starts the first-run guide at step 0 while it is not done.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.LauncherSettings
import kotlinx.coroutines.flow.FlowCollector

internal class GuideStepFlowCollector(private val guideStep: MutableState<Int>) :
    FlowCollector<LauncherSettings> {
    override suspend fun emit(settings: LauncherSettings) {
        // Only a step of -1 moves to 0, so repeated emissions never reset a step already reached.
        if (!settings.firstRunGuideDone && guideStep.value == -1) guideStep.value = 0
    }
}
