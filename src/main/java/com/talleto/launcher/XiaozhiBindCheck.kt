package com.talleto.launcher

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talleto.launcher.canvas.XiaozhiBindUi
import com.talleto.launcher.pet.XiaozhiClient
import com.talleto.launcher.pet.notifyXiaozhiBound
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/** One OTA request; null when it failed. */
internal suspend fun fetchXiaozhiOta(context: Context, otaUrl: String): XiaozhiClient.OtaResult? =
    suspendCancellableCoroutine { cont -> XiaozhiClient(context.applicationContext).fetchOta(otaUrl, OtaResultCallback(cont)) }

/**
 * The bind check after the Xiaozhi switch is turned on: polls the OTA every 5 s (150 times at most)
 * and shows the activation code it carries; two successful replies in a row without a code mean the
 * device is bound. A failed request neither counts nor breaks the streak.
 */
internal suspend fun xiaozhiBindCheck(
    context: Context,
    otaUrl: () -> String,
    xiaozhiBind: MutableState<XiaozhiBindUi?>,
    xiaozhiFirstBind: MutableState<Boolean>,
) {
    xiaozhiBind.value = XiaozhiBindUi(checking = true)
    var noCodeStreak = 0
    repeat(150) {
        val r = fetchXiaozhiOta(context, otaUrl())
        val code = r?.activation
        when {
            r == null -> Unit
            !code.isNullOrEmpty() -> { noCodeStreak = 0; xiaozhiBind.value = XiaozhiBindUi(code = code) }
            ++noCodeStreak >= 2 -> {
                markXiaozhiBound(context)
                xiaozhiFirstBind.value = false
                xiaozhiBind.value = XiaozhiBindUi(bound = true)
                notifyXiaozhiBound()
                return
            }
        }
        delay(5000)
    }
    xiaozhiBind.value = xiaozhiBind.value?.copy(checking = false)
}
