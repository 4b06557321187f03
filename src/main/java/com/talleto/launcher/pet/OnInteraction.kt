/*
 * Handles one drag or grab reaction: sends the snapshot with a persona prompt through postChat,
 * then delivers text to sayNow or action plus line to reactNow on the main thread. Failures are
 * only logged.
 */
package com.talleto.launcher.pet

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拖动/拎起的互动反应：请求 LLM 生成台词（拎起时还有动作），再切回主线程展示。 */
internal suspend fun LlmBrain.onInteraction(
    grab: Boolean, cfg: PetAiConfig, ctx: PetContext, snapshot: String,
) {
    try {
        if (!grab) {
            // 拖动反应：只要一句台词，去掉首尾引号并截到 60 字
            val sys = interactPrompt(cfg.petName, cfg.ownerTitle, personaOf(ctx))
            // A null reply turns into an empty string, so nothing is said.
            val text = postChat(cfg, sys, snapshot, 80)
                ?.trim()?.removeSurrounding("\"")?.trim().orEmpty().take(60)
            if (text.isNotEmpty()) {
                Log.i("PetDebug", "互动反应台词: $text")
                // Chat mode is read again after the request, so a reply arriving in chat mode is
                // dropped.
                withContext(Dispatchers.Main) { if (!local.chatMode) sayNow?.invoke(text) }
            }
        } else {
            // 拎起反应：从回复中解析出动作和台词
            val sys = grabPrompt(cfg.petName, cfg.ownerTitle, personaOf(ctx))
            val raw = postChat(cfg, sys, snapshot, 100) ?: return
            val (act, line) = parseGrabReaction(raw, ctx)
            Log.i("PetDebug", "拎起反应决策: act=$act line=$line")
            // 动作为空时不记录为上次拎起反应
            if (act.isNotBlank()) LlmBrain.lastGrabReaction = act
            withContext(Dispatchers.Main) { if (!local.chatMode) reactNow?.invoke(act, line) }
        }
    } catch (e: Exception) {
        Log.w("PetDebug", "互动反应请求异常: ${e.message}")
    } finally {
        interactInFlight = false   // 正常结束、提前返回或异常都释放，下次拎/拖不被卡住
    }
}
