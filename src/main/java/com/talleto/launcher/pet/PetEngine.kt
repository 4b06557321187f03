/*
 * Builds one pet's shared state and wires its parts together. The init block creates the chat
 * controller, LLM brain, local rule brain, director and voice manager, then links them through
 * lambdas so each one reads the others' current values when called. Compose state fields hold the
 * frame set, the current and fading frames, the canvas size and the AI config, so UI that reads
 * them recomposes when hosts or the holder change them.
 */
package com.talleto.launcher.pet

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 宠物引擎：持有跨宿主共享的状态——指挥官 / 对话 / 语音 / 帧包集合 / AI 配置 / 帧与画布状态。
 */
class PetEngine(context: Context, profileId: String) {
    var initialized: Boolean = false
    val pose = PetPose()
    /**
     * Loaded synchronously at construction and null when the profile fails to load.
     */
    var frameSet: FramePackSet? by mutableStateOf(loadFramePackSet(context, profileId))

    /**
     * SupervisorJob keeps one failed AI coroutine from cancelling the others.
     */
    private val aiScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val localBrain = LocalRuleBrain()
    val chat: ChatController
    private val brain: LlmBrain
    val director: PetDirector
    val voice: PetVoiceManager

    init {
        // petAiConfig is initialized only after this block, so the config closures must not be
        // called until construction finishes.
        chat = ChatController(context.applicationContext, aiScope, { petAiConfig }, localBrain)
        brain = LlmBrain(localBrain, aiScope, { petAiConfig })
        // The director keeps the set it gets here, so later swaps must also go through
        // onProfileSwapped, while chat reads the current set through packsProvider.
        director = PetDirector(pose, frameSet, brain)
        voice = PetVoiceManager(context.applicationContext, director)
        // Converts dp to px: at density 2.75 this gives 275 px lift and 82.5 px standoff.
        director.grabLiftPx = 100f * context.resources.displayMetrics.density
        director.pushStandoffPx = 30f * context.resources.displayMetrics.density
        localBrain.chat = chat
        director.chat = chat
        chat.smallForm = { director.smallForm }
        chat.packsProvider = { frameSet }
        localBrain.onChatExited = { brain.onChatExited() }
        brain.sayNow = { director.sayBubble(it) }
        brain.reactNow = { act, side -> director.applyAiGrabReaction(act, side) }
        brain.speakViaXiaozhi = { msg -> chat.broadcastOnce(msg) }
        // 新闻最后播报日期记在 pet_ai 偏好里
        val daySp = context.getSharedPreferences("pet_ai", Context.MODE_PRIVATE)
        brain.lastNewsDay = { daySp.getString("news_last_day", null) }
        brain.markNewsDay = { daySp.edit().putString("news_last_day", it).apply() }
        chat.stockBriefing = { brain.stockBriefing }
        chat.newsBriefing = { brain.newsBriefing }
        chat.stockQuoteNow = { brain.queryStockNow() }
    }

    /** 当前正在渲染的形象 id */
    var profileId: String = profileId

    /** 当前表情帧 + 其宽高比 */
    var frameBmp: ImageBitmap? by mutableStateOf(null)
    /**
     * Stays 0f until a frame is set, and the holder resets it to 0f when switching profile.
     */
    var frameAspect: Float by mutableStateOf(0f)
    /** 换脸淡入层的 bitmap 与宽高比 */
    var fadeBmp: ImageBitmap? by mutableStateOf(null)
    var fadeAspect: Float by mutableStateOf(0f)
    /** 画布像素尺寸 */
    var canvasPx: IntSize by mutableStateOf(IntSize.Zero)
    /** AI 配置，对话与大脑通过回调读取 */
    var petAiConfig: PetAiConfig by mutableStateOf(PetAiConfig())

    /** 宿主把设置里的 AI 配置交给引擎；对话与大脑经回调读到的总是最新的。 */
    @JvmName("applyPetAiConfig")
    fun setPetAiConfig(cfg: PetAiConfig) {
        petAiConfig = cfg
    }
}
