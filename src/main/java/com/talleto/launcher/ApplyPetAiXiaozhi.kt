/*
 * Turns the Xiaozhi pet AI mode on or off: the flag is saved first, then either in-progress bind
 * state is cleared or the name draft and first-bind flag are prepared.
 */
package com.talleto.launcher

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.talleto.launcher.canvas.XiaozhiBindUi
import com.talleto.launcher.canvas.XiaozhiNamesUi
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.pet.xiaozhiFirstBindPending

import kotlinx.coroutines.Job

internal suspend fun applyPetAiXiaozhi(
    context: Context,
    enabled: Boolean,
    xiaozhiFirstBind: MutableState<Boolean>,
    xiaozhiNamesDraft: MutableState<XiaozhiNamesUi?>,
    xiaozhiBindJob: MutableState<Job?>,
    xiaozhiBind: MutableState<XiaozhiBindUi?>,
    settings: State<LauncherSettings>,
) {
    LauncherRepository.setPetAiXiaozhi(context, enabled)
    if (!enabled) {
        // Cancels any running bind job; a null job is skipped, so disabling twice is harmless.
        xiaozhiBindJob.value?.cancel()
        xiaozhiBind.value = null
        xiaozhiNamesDraft.value = null
    } else {
        // Enabling Xiaozhi also turns off the separate pet AI setting.
        LauncherRepository.setPetAiEnabled(context, false)
        xiaozhiFirstBind.value = xiaozhiFirstBindPending(context)
        // The name draft starts from the current saved pet name and owner title.
        xiaozhiNamesDraft.value = XiaozhiNamesUi(
            settings.value.petAiPetName,
            settings.value.petAiOwnerTitle,
        )
    }
}
