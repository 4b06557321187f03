/*
 * Turns phase strings reported by the injected script into shared UI state. Every call stamps
 * lastPhaseAtDelegate and sets helpModeDelegate, so leaving roleHelp clears help mode. One branch
 * then sets mask visibility and mask or banner text. The console and codeModal branches may each
 * push a new activation code once, guarded by their own flag while it stays true.
 */
package com.talleto.launcher.pet

import android.content.Context
import android.util.Log
import android.webkit.WebView

import androidx.compose.runtime.MutableState

/**
 * 处理注入脚本上报的 onboarding 阶段：更新遮罩与横幅文案；首次到控制台、或首次出现添加设备模态框时，
 * 各推送一次新激活码。日志每 5 秒最多输出一次。
 */
internal class PhaseReporter(
    private val lastPhaseLogAtDelegate: MutableState<Long>,
    private val lastPhaseLoggedDelegate: MutableState<String>,
    private val lastPhaseAtDelegate: MutableState<Long>,
    private val helpModeDelegate: MutableState<Boolean>,
    private val seenLoginDelegate: MutableState<Boolean>,
    private val maskOnDelegate: MutableState<Boolean>,
    private val bannerTextDelegate: MutableState<String>,
    private val maskTextDelegate: MutableState<String>,
    private val autoStartAtDelegate: MutableState<Long>,
    private val freshCodePushedDelegate: MutableState<Boolean>,
    private val ctx: Context,
    private val otaUrl: String,
    private val code: String,
    private val webDelegate: MutableState<WebView?>,
    private val codeModalPushedDelegate: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(p: String) {
        val nowLog = System.currentTimeMillis()
        // More than 5000 ms must pass since the last logged report. E.g. after a log at 0 ms,
        // reports at 3000 and 5000 ms are skipped and one at 5001 ms is logged.
        if (nowLog - lastPhaseLogAtDelegate.value > 5000) {
            lastPhaseLoggedDelegate.value = p
            lastPhaseLogAtDelegate.value = nowLog
            Log.i("PetDebug", "XZGuide: 阶段上报 $p")
        }
        // 记录最近一次阶段上报时间；register 阶段记 0。
        lastPhaseAtDelegate.value = if (p == "register") 0L else System.currentTimeMillis()
        // 是否处于需用户帮忙选角色的阶段。
        helpModeDelegate.value = p == "roleHelp"
        when (p) {
            "register" -> {
                // Has the same effect as a login page in GuideWebViewClient.onXiaozhiUrl: it marks
                // login as seen and lifts the mask so the user can act.
                seenLoginDelegate.value = true; maskOnDelegate.value = false
                bannerTextDelegate.value = "请在此页面注册或登录小智账号（免费，已有账号直接登录）。\n完成后程序会自动继续配置，无需其他操作。"
            }
            "roleAuto" -> {
                maskOnDelegate.value = true
                maskTextDelegate.value = "已解除角色选择卡点，正在自动重新选择「内测·vivi」…\n预计还剩约 25 秒"
            }
            "roleHelp" -> {
                maskOnDelegate.value = false
                bannerTextDelegate.value = "请帮忙点一下：把「角色」选成 内测·vivi\n选好后程序会自动继续，无需其他操作"
            }
            "roleOk" -> { maskOnDelegate.value = true; maskTextDelegate.value = "角色已选好，正在继续配置…" }
            "codeModal" -> {
                // 添加设备模态框首次出现时推一次新激活码。
                if (!codeModalPushedDelegate.value) {
                    codeModalPushedDelegate.value = true
                    Log.i("PetDebug", "XZGuide: 添加设备模态框出现，现取新码替换旧码")
                    pushFreshActivationCode(ctx, otaUrl, code, webDelegate)
                }
            }
            "console" -> {
                maskOnDelegate.value = true
                // The post-login text appears only before auto-configuration starts; once
                // autoStartAtDelegate is set, the current phase text is kept.
                if (seenLoginDelegate.value && autoStartAtDelegate.value == 0L) {
                    maskTextDelegate.value = "登录成功！正在自动配置，请勿操作手机…"
                }
                // 首次到控制台时推一次新激活码。
                if (!freshCodePushedDelegate.value) {
                    freshCodePushedDelegate.value = true
                    pushFreshActivationCode(ctx, otaUrl, code, webDelegate)
                }
            }
            else -> {                                  // 其他阶段：记录自动配置开始时间并显示阶段文案
                // Only the first unrecognised phase stamps the start time; later ones keep it,
                // which also stops later console reports from overwriting the mask text.
                if (autoStartAtDelegate.value == 0L) autoStartAtDelegate.value = System.currentTimeMillis()
                maskTextDelegate.value = phaseText(p)
            }
        }
    }
}
