/*
 * Runs a one-time setup flow for Xiaozhi on the desktop pet. After an optional prompt, the flow
 * waits for a network connection, turns on the pet and Xiaozhi settings, and collects names within
 * a two-minute window. It then waits for an activation code and hands it to the guide panel
 * through guideCode. A separate OTA polling coroutine supplies that code through freshCode and
 * keeps polling afterwards, deciding that binding succeeded when responses stop carrying a code.
 * The public Compose states are what the UI reads, while confirmAsk, submitNames, onPanelFinished
 * and onPanelDismissed are the UI callbacks that advance or end the flow.
 */
package com.talleto.launcher.pet

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import com.talleto.launcher.data.LauncherRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** 小智一键配置流程：询问 → 等网 → 自动开宠物/小智开关 → 填称呼 → 等激活码 → 打开引导面板；
 *  同时由 OTA 观察循环拿激活码并判断绑定是否完成。 */
class XiaozhiOneTapController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val otaUrl: () -> String,
    private val nameDefaults: () -> Pair<String, String>,
    private val cancelLegacyBindCheck: () -> Unit,
    /** 本地小智开关当前态：已开即视为配置过，不再询问。 */
    private val xiaozhiSwitchOn: () -> Boolean,
) {
    companion object { private const val TAG = "PetDebug" }

    /**
     * True from start() until the panel finishes, is dismissed or the code wait times out; the
     * flow loops check it on each pass and return once it turns false, and the OTA watcher sets it
     * again when it auto-reopens the panel.
     */
    var active = mutableStateOf(false); private set
    var ask = mutableStateOf(0); private set   // 0 无弹窗 1=引导页末 2=宠物开关
    var phase = mutableStateOf(OneTapPhase.IDLE); private set
    /**
     * The NAMES loop re-reads this on every pass, so each touchNames call pushes the exit to 120 s
     * after the latest edit.
     */
    var namesDeadline = mutableStateOf(0L); private set   // 称呼可编辑截止时间
    /**
     * Set at the end of start() or by the watcher's single retry; onPanelDismissed clears it.
     */
    var guideCode = mutableStateOf<String?>(null); private set   // 非 null=引导面板显示该激活码

    /**
     * Set by onPanelFinished and finishFailed; it blocks tryShowAsk but not startManual.
     */
    private var done = false   // 本次进程内流程结束后不再询问
    private var askShownFromSwitch = false
    private var flowJob: Job? = null
    private var otaJob: Job? = null

    private val namesResult = mutableStateOf<Pair<String, String>?>(null)  // 用户提交的（宠物名, 对主人的称呼）
    /**
     * Written once per run by the OTA watcher and polled by the WAIT_CODE loop; start() resets it.
     */
    private val freshCode = mutableStateOf<String?>(null)
    private var codeAt = 0L
    /**
     * Read once per start(); it gates the success toast and bound notifications in the watcher.
     */
    private var firstBind = true
    /**
     * Zero means the panel has not finished in this run, which disables both the watcher's
     * auto-retry and the after-teach greeting.
     */
    private var flowDoneAt = 0L   // 面板收尾时刻；之后超 90s 仍未绑定则自动重试一次

    // 在 IO 线程预先读一次存活标记
    init {
        // The result is discarded here; tryShowAsk calls exists again on the caller's thread.
        scope.launch(Dispatchers.IO) {
            XiaozhiConfigMarker.exists(context)
        }
    }

    /** 引导页结束后调用：等到有网再询问是否一键配置。 */
    fun askAfterGuide() {
        scope.launch {
            // Polls every 3 s with no time limit, for as long as the scope lives.
            while (!isNetworkAvailable()) delay(3000)
            tryShowAsk(1)
        }
    }

    /** 宠物开关打开时补一次询问（每个实例只一次）。 */
    fun askFromPetSwitch() {
        if (askShownFromSwitch) return
        askShownFromSwitch = true
        tryShowAsk(2)
    }

    private fun tryShowAsk(source: Int) {
        // All four conditions must hold: the flow has not finished in this process, no flow is
        // running, no prompt is showing and the phase is idle.
        if (!done && !active.value && ask.value == 0 && phase.value == OneTapPhase.IDLE) {
            // 本机已弹过/配过，或本地小智开关已开，就不再询问
            if (XiaozhiConfigMarker.exists(context)) { Log.i("PetDebug", "一键配置: 存活标记命中（本机已弹过/配过），跳过询问弹窗"); return }
            if (xiaozhiSwitchOn()) { Log.i("PetDebug", "一键配置: 本地小智开关已开（已配置过），跳过询问弹窗"); return }
            ask.value = source
            // The marker is written as soon as the prompt appears, so even after cancelAsk any
            // later tryShowAsk returns at the exists check.
            scope.launch(Dispatchers.IO) { XiaozhiConfigMarker.mark(context) }
        }
    }

    fun confirmAsk() { ask.value = 0; start() }
    fun cancelAsk() { ask.value = 0 }
    fun startManual() { start() }

    fun touchNames() { namesDeadline.value = System.currentTimeMillis() + 120_000L }
    fun submitNames(petName: String, ownerTitle: String) { namesResult.value = petName to ownerTitle }

    fun onPanelFinished() {
        Log.i("PetDebug", "一键配置: 面板收尾，观察绑定是否真完成")
        active.value = false; done = true; phase.value = OneTapPhase.IDLE; OneTapGreetGate.suppress = false
        flowDoneAt = System.currentTimeMillis()   // 面板收尾后仍未绑定超 90s → OTA 观察循环自动重试一次
        // otaJob 不取消：继续观察绑定结果，直到观察窗结束
    }
    fun onPanelDismissed() {   // 面板被关闭=用户中止
        guideCode.value = null
        // After onPanelFinished has already cleared active, closing the panel only clears the
        // code, without a toast and without stopping the watcher.
        if (!active.value) return
        Log.i("PetDebug", "一键配置: 用户中止（面板被关闭）")
        active.value = false; phase.value = OneTapPhase.IDLE; OneTapGreetGate.suppress = false
        // flowJob is left running; its loops see active == false and return on their own.
        otaJob?.cancel()
        Toast.makeText(context, "一键配置已中止，可从 设置→桌面宠物→一键配置小智 重新开始", Toast.LENGTH_LONG).show()
    }

    private fun start() {
        // Ignores repeat calls while a run is in progress.
        if (active.value || phase.value != OneTapPhase.IDLE) return
        active.value = true; ask.value = 0; OneTapGreetGate.suppress = true   // 流程中压住宠物问候
        // Clears per-run state so that a rerun cannot reuse a code or names left over from an
        // earlier attempt.
        namesResult.value = null; freshCode.value = null; guideCode.value = null; codeAt = 0L; flowDoneAt = 0L
        firstBind = xiaozhiFirstBindPending(context)
        Log.i("PetDebug", "一键配置: 流程启动")
        flowJob = scope.launch {
            // 1) 等待有网
            if (!isNetworkAvailable()) { phase.value = OneTapPhase.WAIT_NET; Log.i("PetDebug", "一键配置: 当前无网，遮罩等待联网") }
            while (!isNetworkAvailable()) { if (!active.value) return@launch; delay(2000) }
            // 2) 有网：自动开宠物开关 + 小智开关
            phase.value = OneTapPhase.SWITCHES
            Log.i("PetDebug", "一键配置: 有网，自动开启宠物+小智开关")
            // Order of writes: generic AI off, Xiaozhi on, then the pet itself on.
            LauncherRepository.setPetAiEnabled(context, false)
            LauncherRepository.setPetAiXiaozhi(context, true)
            LauncherRepository.setPetEnabled(context, true)
            // Started before the names phase, so fetching the code overlaps the names window, and
            // freshCode may already be set when WAIT_CODE begins.
            startOtaWatcher()
            // 3) 2 分钟窗口：可编辑称呼（不操作则用默认值）
            phase.value = OneTapPhase.NAMES
            namesDeadline.value = System.currentTimeMillis() + 120_000L
            while (namesResult.value == null && System.currentTimeMillis() < namesDeadline.value) { if (!active.value) return@launch; delay(400) }
            val nm = namesResult.value
            Log.i("PetDebug", if (nm != null) "一键配置: 称呼已提交" else "一键配置: 称呼 2 分钟无操作，用默认称呼")
            // Submitted names are used as-is, even when blank; only the defaults fall back to
            // literals when blank.
            val pet = nm?.first ?: nameDefaults().first.ifBlank { "小雪" }
            val owner = nm?.second ?: nameDefaults().second.ifBlank { "主人" }
            LauncherRepository.setPetAiPetName(context, pet)
            LauncherRepository.setPetAiOwnerTitle(context, owner)
            retellNamesToXiaozhi(pet, owner)
            // 4) 等 OTA 观察循环拿到激活码，最多 210 秒
            phase.value = OneTapPhase.WAIT_CODE
            Log.i("PetDebug", "一键配置: 进入等码阶段")
            // The 210 s are counted from entering WAIT_CODE, not from start().
            val codeDeadline = System.currentTimeMillis() + 210_000L
            var code = ""
            while (System.currentTimeMillis() < codeDeadline) {
                if (!active.value) { Log.i("PetDebug", "一键配置: 等码阶段流程被中止"); return@launch }
                val fresh = freshCode.value
                if (fresh != null) { code = fresh; break }
                delay(400)
            }
            // The loop can also exit on its deadline, so the abort check is repeated.
            if (!active.value) return@launch
            if (code.isEmpty()) { Log.i("PetDebug", "一键配置: 210 秒未拿到激活码 → 收工提示重试"); finishFailed(); return@launch }
            // Code age in seconds, or -1 when codeAt was never set.
            Log.i("PetDebug", "一键配置: 激活码到手（${code.length} 位，码龄 ${if (codeAt>0) (System.currentTimeMillis()-codeAt)/1000 else -1}s），打开引导面板")
            // 5) 交给引导面板显示激活码
            phase.value = OneTapPhase.IDLE
            // The phase returns to IDLE but active stays true until the panel reports finish or
            // dismissal.
            guideCode.value = code
        }
    }

    private fun finishFailed() {
        Log.i("PetDebug", "一键配置: 失败收工（激活码超时）")
        // done blocks further prompts in this process; the watcher is stopped because no code was
        // ever shown.
        active.value = false; done = true; phase.value = OneTapPhase.IDLE; OneTapGreetGate.suppress = false
        otaJob?.cancel()
        Toast.makeText(context, "一键配置没有完成（获取激活码超时），可从 设置→桌面宠物→一键配置小智 重试", Toast.LENGTH_LONG).show()
    }

    /** 每 5 秒轮询一次 OTA，最多 150 次：先拿激活码交给等码阶段，之后连续 2 次无激活码即判定绑定完成；
     *  面板收尾 90 秒后仍未绑定，则用新激活码自动重开面板一次。 */
    private fun startOtaWatcher() {
        // Only one watcher runs at a time; a restart discards the previous one.
        otaJob?.cancel()
        cancelLegacyBindCheck()   // 观察期间停掉旧的绑定检查
        otaJob = scope.launch {
            var gotCode = false; var bound = false   // bound=已判定绑定完成
            var noCodeStreak = 0   // 连续无激活码次数，到 2 次才判定绑定完成
            var reopened = false   // 自动重试只做一次
            var lastCode = ""     // 最近一次拿到的激活码
            // 150 rounds × 5 s delay gives an observation window of about 12.5 minutes plus fetch
            // time.
            repeat(150) {
                val r = fetchOtaOnce()
                val activation = r?.activation
                if (!gotCode) {
                    if (!activation.isNullOrEmpty()) {
                        freshCode.value = activation; codeAt = System.currentTimeMillis(); gotCode = true; lastCode = activation
                        Log.i("PetDebug", "一键配置: OTA 激活码到手（${activation.length} 位 ${maskActivationCode(activation)}）")
                    } else Log.i("PetDebug", "一键配置: OTA 暂无激活码，5 秒后重试")
                } else {
                    if (!activation.isNullOrEmpty() && activation != lastCode) {
                        Log.i("PetDebug", "一键配置: OTA 激活码翻新 ${maskActivationCode(lastCode)} → ${maskActivationCode(activation)}（旧码作废）")
                        lastCode = activation
                    }
                    // Example: code seen, then response without a code (streak 1), then another
                    // (streak 2, bound). A failed fetch (r == null) falls into the else branch and
                    // resets the streak instead.
                    if (r != null && activation.isNullOrEmpty()) {   // 网络失败(r=null)不计数
                        noCodeStreak++
                        if (noCodeStreak < 2) {
                            Log.i("PetDebug", "一键配置: OTA 无激活码（连续 $noCodeStreak/2，下一拍确认）")
                        } else if (!bound) {
                            bound = true
                            Log.i("PetDebug", "一键配置: OTA 连续无激活码=绑定完成（继续观察防退单翻案）")
                            scope.launch(Dispatchers.IO) { XiaozhiConfigMarker.mark(context) }
                            if (firstBind) {
                                Toast.makeText(context.applicationContext, "小智绑定成功，回到桌面宠物会跟你打招呼", Toast.LENGTH_LONG).show()
                                // The greeting fires only if the panel already finished and
                                // nothing is being shown.
                                notifyXiaozhiBound(); if (flowDoneAt > 0L && !active.value && guideCode.value == null) notifyXiaozhiGreetAfterTeach()
                            }
                        }
                    } else {   // 激活码复现则推翻绑定判定；网络失败只清零计数
                        if (bound && !activation.isNullOrEmpty()) { Log.i("PetDebug", "一键配置: 绑定完成被翻案（激活码复现 ${maskActivationCode(activation)}）→ 回到未绑定观察，重试逻辑在岗"); bound = false; noCodeStreak = 0 }
                        else if (noCodeStreak > 0) { Log.i("PetDebug", "一键配置: 绑定确认被推翻（激活码复现/网络失败），继续观察"); noCodeStreak = 0 }
                        // The retry needs a real response carrying a code, the panel finished more
                        // than 90 s ago, binding not confirmed, and no earlier retry.
                        if (!reopened && !bound && r != null && !activation.isNullOrEmpty() && flowDoneAt > 0L && System.currentTimeMillis() - flowDoneAt > 90_000L) {
                            // 面板收尾 90 秒仍未绑定 → 用新激活码重开面板
                            reopened = true
                            Log.i("PetDebug", "一键配置: 面板收尾后 90 秒仍未绑定 → 用新激活码自动重试一次")
                            // flowDoneAt is left as is; the next onPanelFinished refreshes it.
                            OneTapGreetGate.suppress = true; active.value = true; guideCode.value = activation
                        }
                    }
                }
                delay(5000)
            }
            // No error toast if a code was never obtained; in that case finishFailed has already
            // reported the timeout.
            if (gotCode && !bound) {   // 拿到过激活码却始终未绑定才报错
                Log.i("PetDebug", "一键配置: 观察窗结束仍未绑定 → 报错收工")
                Toast.makeText(context, "一键配置完成，但设备绑定没有成功（激活码可能已过期），请从 设置→桌面宠物→一键配置小智 重跑一次", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Turns the callback-based fetchOta into a suspend call; a null result is what the watcher
     * treats as a failed fetch, distinct from a response without a code.
     */
    private suspend fun fetchOtaOnce(): XiaozhiClient.OtaResult? =
        suspendCancellableCoroutine { cont ->
            XiaozhiClient(context.applicationContext).fetchOta(otaUrl()) { cont.resume(it) }
        }

    /**
     * If the system service is missing or any call throws, this reports a connection; no active
     * network reports none.
     */
    private fun isNetworkAvailable(): Boolean {   // 取不到 ConnectivityManager 或出错时按有网处理
        return runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
            val active = cm.activeNetwork ?: return false
            cm.getNetworkCapabilities(active)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }.getOrDefault(true)
    }
}
