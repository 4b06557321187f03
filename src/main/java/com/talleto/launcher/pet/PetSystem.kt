package com.talleto.launcher.pet

import android.content.Context
import android.os.BatteryManager
import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.talleto.launcher.action.ActionExecutor
import com.talleto.launcher.canvas.ViewportState
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.WidgetAction
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.math.abs

// ===================== Configurable params =====================

private const val CONTACT_STEP_DP = 78f
private const val CONTACT_BOW_DP = 10f
private const val CONTACT_ROW_DP = 86f

/** Mood arc: the five send tags. */
private val ARC_TAGS = listOf("kaixin", "shy", "tietie", "kiss", "pat")
private const val MOOD_STEP_DP = 74f
private const val MOOD_BOW_DP = 12f
private const val MOOD_ROW_DP = 190f
private const val ROW_EDGE_DP = 34f
/** Row offset of the arc hint above the anchor (dp). */
const val ARC_HINT_ROW_DP = 138f


/**
 * A device id always picks the same colour, because the index is its hashCode modulo the 8
 * entries.
 */
private val AVATAR_COLORS = intArrayOf(
    0xFF7E9CFF.toInt(), 0xFF5FBF8F.toInt(), 0xFFE58BB4.toInt(), 0xFF9C8DE0.toInt(),
    0xFF6FC3E8.toInt(), 0xFF4DB6AC.toInt(), 0xFF8BC34A.toInt(), 0xFFD4849B.toInt(),
)

/** deviceId -> 固定头像色。 */
fun avatarColor(dev: String): Int =
    AVATAR_COLORS[abs(dev.hashCode()) % AVATAR_COLORS.size]

/**
 * 居中半环布局（联系人/心情半环共用）：项横排，中间最高、两端下垂，整行横向夹在屏幕边距内。
 * keys 顺序即排列顺序；行位于锚点上方 rowDp 处。
 */
private fun <T> rowCenters(
    keys: List<T>, anchor: Offset, screenWpx: Float, density: Float,
    rowDp: Float, bowDp: Float, stepDp: Float,
): Map<T, Offset> {
    val n = keys.size
    // No keys means no centres, and this also avoids dividing by (n - 1) / 2 when there is nothing
    // to lay out.
    if (n == 0) return emptyMap()
    val rowOff = rowDp * density
    val bow = bowDp * density
    val span = stepDp * density * (n - 1) / 2f
    val margin = ROW_EDGE_DP * density + span
    // The upper bound is raised to at least margin so coerceIn never gets an inverted range on
    // narrow screens; then the row simply pins to the left margin. Example: 5 items, density 2
    // gives span 296 px and margin 364 px, so on a 1080 px screen cx stays within 364..716.
    val cx = anchor.x.coerceIn(margin, (screenWpx - margin).coerceAtLeast(margin))
    return keys.mapIndexed { i, k ->
        val t = if (n > 1) (i - (n - 1) / 2f) / ((n - 1) / 2f) else 0f  // 居中项=0，两端=±1
        // The middle item rises a further full bow above the row. The two ends (t = ±1) sit
        // exactly rowOff above the anchor.
        k to Offset(cx + t * span, anchor.y - rowOff - (1f - t * t) * bow)
    }.toMap()
}

/** 心情半环各项中心。 */
fun moodArcItemCenters(anchor: Offset, screenWpx: Float, density: Float): Map<String, Offset> =
    rowCenters(ARC_TAGS, anchor, screenWpx, density, MOOD_ROW_DP, MOOD_BOW_DP, MOOD_STEP_DP)

/** 联系人半环各项中心（按 dev 取键）。 */
fun contactArcCenters(
    contacts: List<ArcContact>, anchor: Offset, screenWpx: Float, density: Float,
): Map<String, Offset> =
    rowCenters(contacts.map { it.dev }, anchor, screenWpx, density, CONTACT_ROW_DP, CONTACT_BOW_DP, CONTACT_STEP_DP)

@Composable
fun DesktopPetLayer(
    controller: PetController, enabled: Boolean, activityLevel: Int, editMode: Boolean,
    viewport: State<ViewportState>,
    modifier: Modifier = Modifier,
    petSkin: String = "shiro",
    petAi: PetAiConfig = PetAiConfig(),
    layer: PetLayer = PetLayer.UNDER,
    /** 当前界面覆盖了桌面层（如编辑器画布）。 */
    uiCovered: Boolean = false,
) {
    val context = LocalContext.current
    // Both layers of one skin share the same PetEngine.
    val engine = remember { PetEngineHolder.getOrCreate(context, petSkin) }
    val pose = engine.pose
    val director = engine.director

    // These read the latest arguments from inside long-lived lambdas and observers without
    // restarting those effects.
    val currentEditMode = rememberUpdatedState(editMode)
    val currentActivity = rememberUpdatedState(activityLevel)
    val currentEnabled = rememberUpdatedState(enabled)
    val currentUiCovered = rememberUpdatedState(uiCovered)
    val currentPetAi = rememberUpdatedState(petAi)
    // Pet AI config goes to the engine.
    LaunchedEffect(petAi) { engine.setPetAiConfig(petAi) }
    // Refresh the chat endpoint once a non-blank MCP endpoint is set.
    LaunchedEffect(petAi.mcpEndpoint) {
        if (petAi.xiaozhi && petAi.mcpEndpoint.isNotBlank()) engine.chat.refreshEndpoint()
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Host role: the layer that drives the frame loop, physics and persistence.
    // Only an UNDER layer tries to claim it on first composition.
    val isEngineHostState = remember {
        // An OVER layer never claims the host role here. Only UNDER layers can own the frame loop,
        // physics and saves.
        mutableStateOf(layer == PetLayer.UNDER && PetEngineHolder.tryClaimHost(context))
    }
    var isEngineHost by isEngineHostState
    // Host drives the chat/voice entry; greets after 3 s when Xiaozhi is on and nothing covers the desktop.
    LaunchedEffect(petAi, isEngineHost, enabled, editMode, uiCovered) {
        // Any change of key cancels this effect, so the 3 s greeting delay restarts. Toggling edit
        // mode or covering the UI within 3 s therefore drops the pending greeting.
        if (!isEngineHost) return@LaunchedEffect
        if (petAi.xiaozhi) engine.chat.onHostForeground() else engine.chat.onHostBackground()
        engine.voice.onHostForeground()
        if (petAi.xiaozhi && !editMode && !uiCovered) {
            delay(3_000)
            engine.chat.maybeFirstGreet(engine.frameSet)
        }
    }
    // Fallback claim: an UNDER layer that isn't host polls every second until it gets the host role.
    if (layer == PetLayer.UNDER && !isEngineHost) {
        LaunchedEffect(Unit) {
            while (isActive && !isEngineHost) {
                delay(1_000)
                if (PetEngineHolder.tryClaimHost(context)) isEngineHost = true
            }
        }
    }
    DisposableEffect(layer) {
        // The lambda reads isEngineHost at dispose time, so a role won later by the polling loop
        // is still reported.
        HostReleaseDisposable(context, isEngineHostState)
    }
    // Skin change: the host switches the engine profile.
    LaunchedEffect(petSkin, isEngineHost) {
        if (isEngineHost) PetEngineHolder.switchProfile(context, petSkin)
    }

    fun regionAt(p: Offset): PetBodyRegion? =
        petHitRegion(pose, director.actor, director.profile.facingSign, engine.frameBmp, engine.frameAspect, engine.canvasPx.width.toFloat(), p, director.profile.hitBands)

    // Gesture wiring.
    controller.hitTest = { p -> regionAt(p) }
    // Gesture handlers pass a fixed step of 0.016 s, about one 60 fps frame, since they run
    // outside the physics tick.
    controller.onTap = { p -> director.onTap(p, regionAt(p), currentActivity.value, viewport.value, engine.canvasPx, 0.016f) }
    controller.onDoubleTap = { director.onDoubleTap(currentActivity.value, viewport.value, engine.canvasPx, 0.016f) }
    controller.onFormPinch = { spread -> director.onFormPinch(spread, currentActivity.value, viewport.value, engine.canvasPx, 0.016f) }
    controller.onGrab = { director.onGrab(currentActivity.value, viewport.value, engine.canvasPx, 0.016f) }
    controller.onDragBy = { dx, dy -> director.onDragBy(dx, dy, viewport.value, engine.canvasPx) }
    controller.onDrop = { director.onDrop(currentActivity.value, viewport.value, engine.canvasPx, 0.016f) }
    // Hold-to-talk.
    controller.onHoldStart = { p -> engine.voice.onHoldStart(p) }
    controller.onHoldMove = { p -> engine.voice.onHoldMove(p) }
    controller.onHoldEnd = { p -> engine.voice.onHoldEnd(p) }
    engine.voice.openSheet = { controller.onOpenVoiceSheet?.invoke() }
    // Voice gets the Activity when the context is one.
    engine.voice.activityProvider = { context as? android.app.Activity }
    director.controller = controller
    director.widgetRects = controller.widgetRects
    director.appIconLookup = controller.appIconLookup
    director.appIconRect = controller.appIconRect
    director.launchApp = { pkg -> ActionExecutor.execute(context, WidgetAction("OPEN_APP", pkg)) }
    // Installed apps are read off the main thread, then handed to the director as a lookup.
    LaunchedEffect(Unit) {
        val apps = withContext(Dispatchers.IO) { AppsLoader(context).load() }
        // Until the installed-app list is read, appListLookup keeps its earlier value.
        director.appListLookup = { name -> AppNameMatcher(apps)(name) }
    }
    // Back on the desktop: the host greets if enabled and not editing.
    if (layer == PetLayer.UNDER) controller.onReturnToDesktop = {
        if (isEngineHost && currentEnabled.value && !currentEditMode.value) engine.chat.maybeFirstGreet(engine.frameSet)
    }
    LaunchedEffect(director.liftCarryId) { controller.carriedWidgetId.value = director.liftCarryId }
    // Xiaozhi chat hooks.

    engine.chat?.runNow = { d -> director.runNow(d, currentActivity.value, viewport.value, engine.canvasPx, 0.016f) }
    engine.chat?.openAppRequest = { name -> director.openAppByName(name) }
    engine.chat?.speechTakeover = { director.speechTakeover(currentActivity.value, viewport.value, engine.canvasPx) }
    engine.chat?.needMicPermission = { (context as? android.app.Activity)?.requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 7001) }

    engine.chat?.say = { t -> director.sayBubble(t) }
    engine.chat?.hostVisible = { lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }


    DisposableEffect(lifecycle, isEngineHost) {
        // Only the host observes start and stop. Otherwise every layer would greet and drop the
        // pet twice.
        if (!isEngineHost) return@DisposableEffect onDispose { }  // 非 host 不观察
        val obs = PetLifecycleObserver(director, viewport, engine, currentActivity, currentEnabled, currentPetAi, currentEditMode, currentUiCovered)
        lifecycle.addObserver(obs)
        LifecycleObserverDisposable(lifecycle, obs)
    }

    // Pet frame loop.
    LaunchedEffect(engine.frameSet, enabled, isEngineHost) {
        if (!isEngineHost) return@LaunchedEffect  // 帧循环只跑在 host
        val set = engine.frameSet
        if (set == null || !enabled) {
            Log.i("PetDebug", "帧循环未启动: pack=${set != null} enabled=$enabled")
            return@LaunchedEffect
        }
        // An empty name and -1 force the first pass to log the pack and decode a frame.
        var prevPack = ""
        var decodedIdx = -1
        while (isActive) {
            // 只在 STARTED 时推进，否则每 500ms 再查。
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { delay(500); continue }
            // Heartbeat; pause while another instance holds the host role.
            PetEngineHolder.beat(context)
            // The heartbeat alone does not keep this loop running: it idles while PetEngineHolder
            // reports another host.
            if (!PetEngineHolder.isHost(context)) { delay(500); continue }
            // Current action's frame pack (null = nothing to draw).
            val pack = director.actor.currentPack()
            if (pack == null) {
                director.restIdle()     // 无包→原地待机
                delay(40); continue
            }
            // Pack swap: sync aspect and log the new pack.
            if (director.actor.playName != prevPack) {
                prevPack = director.actor.playName
                pose.imgAspect = pack.aspect
                Log.i("PetDebug", "帧包切换: $prevPack (${pack.names.size}帧 ${pack.fps}fps${if (pack.once) " 一次性" else if (pack.loopStart > 0 || pack.loopEnd < pack.names.size - 1) " 循环@f${pack.loopStart}-f${pack.loopEnd}" else ""})")
                decodedIdx = -1      // Force re-decode
            }
            // frameIndex is clamped so an index from a different or shorter pack can't read past
            // the frame names.
            val idx = director.actor.frameIndex.coerceIn(0, pack.names.size - 1)
            // This decodes again when the bitmap was cleared, even if the index is unchanged.
            if (idx != decodedIdx || engine.frameBmp == null) {
                // Decode the current frame off the UI thread.
                val bmp = withContext(Dispatchers.IO) { FrameBmpLoader(context, pack, idx).load() }
                if (bmp != null) {
                    engine.frameBmp = bmp
                    engine.frameAspect = bmp.width.toFloat() / bmp.height
                    pose.frameTopK = director.actor.frameTop(pack, bmp)
                }
                // The index is marked as decoded even when decoding returned null. The next
                // attempt then waits for the index to change or frameBmp to be null.
                decodedIdx = idx
            }
            // Crossfade: decode the fading pack's frame while the fade is in progress.
            val now = SystemClock.elapsedRealtime()
            val fade = director.actor.fadePack
            if (fade != null && director.actor.fadeProgress(now) > 0f) {
                val fi = director.actor.fadeFrame.coerceIn(0, fade.names.size - 1)
                val fb = withContext(Dispatchers.IO) { FrameFbLoader(context, fade, fi).load() }
                if (fb != null) { engine.fadeBmp = fb; engine.fadeAspect = fade.aspect }
            } else if (engine.fadeBmp != null) {
                engine.fadeBmp = null     // Crossfade ended: release fading pack bitmap.
            }
            // 34 ms means the frame index is polled about 29 times a second, independent of the
            // physics tick.
            delay(34)
        }
    }

    // Disabled → alpha fades out to hide the pet, then the hit rect is cleared.
    LaunchedEffect(enabled, isEngineHost) {
        if (!isEngineHost) return@LaunchedEffect  // 只有 host 做渐隐
        // This steps the fade once per display frame until alpha is at most 0.01. A re-enable
        // cancels it, because the effect restarts.
        while (enabled == false && pose.alpha > 0.01f) {
            withFrameNanos(PoseFadeStep(pose))
        }
        if (!enabled) { controller.hitRect.value = Rect.Zero; return@LaunchedEffect }
    }

    // Physics tick loop.
    LaunchedEffect(enabled, isEngineHost) {
        if (!isEngineHost || !enabled) return@LaunchedEffect
        // The engine is shared by both layers of a skin, so the stored home and size are loaded
        // once per engine, not per layer.
        if (!engine.initialized) {
            engine.initialized = true
            // Without a saved home, wx and wy keep whatever the pose already holds.
            LauncherRepository.petHome(context)?.let { (hx, hy) -> pose.wx = hx.toFloat(); pose.wy = hy.toFloat() }
            pose.bigX = LauncherRepository.petBigX(context) ?: 0.72f
            // An aspect of 0 stands for "no pack yet" until the frame loop sets the real one on
            // its first pack swap.
            pose.imgAspect = engine.frameSet?.packs?.values?.firstOrNull()?.aspect ?: 0f
            director.smallForm = false      // Always start big
            pose.sizeT = 1f
            director.restIdle()
        }
        var lastFrameNanos = 0L
        var frameNo = 0
        var lastBatt = 0L
        while (isActive) {
            withFrameNanos { nanos ->
                val dt = if (lastFrameNanos == 0L) 0.016f else ((nanos - lastFrameNanos) / 1_000_000_000f).coerceIn(0f, 0.05f)
                lastFrameNanos = nanos
                frameNo++
                petFrame(context, director, pose, viewport, engine, controller, currentActivity, currentEditMode, dt, frameNo)
            }
            PetEngineHolder.beat(context)
            val now = SystemClock.elapsedRealtime()
            if (now - lastBatt >= 30_000) {       // Battery poll every 30 s.
                val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                if (bm != null) {
                    // The capacity property is clamped to 0..100, so an unsupported or negative
                    // reading shows as 0.
                    director.batteryPct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).coerceIn(0, 100)
                    val st = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)
                    // A full battery counts as charging.
                    director.charging = st == BatteryManager.BATTERY_STATUS_CHARGING ||
                        st == BatteryManager.BATTERY_STATUS_FULL
                }
                lastBatt = now
            }
            // Persist the big-form rest position when the director asks for it.
            if (director.pendingSaveBig) { director.pendingSaveBig = false; LauncherRepository.setPetBigX(context, pose.bigX) }
            // Small form wx/wy persist the same way.
            if (director.pendingSaveSmall) { director.pendingSaveSmall = false; LauncherRepository.setPetHome(context, pose.wx, pose.wy) }
        }
    }

    // Canvas: alpha is applied in graphicsLayer so fades don't recompose.
    Canvas(
        modifier
            .fillMaxSize()
            .onSizeChanged { engine.canvasPx = it }
            .graphicsLayer { alpha = pose.alpha },
    ) {
        // UNDER draws the big form, OVER the small one, crossfading for sizeT between 0.4 and 0.6.
        val pushCap = if (layer == PetLayer.OVER) ((0.6f - pose.sizeT) / 0.2f).coerceIn(0f, 1f)
            else ((pose.sizeT - 0.4f) / 0.2f).coerceIn(0f, 1f)
        // At sizeT 0.45, OVER draws with pushCap 0.75 and UNDER with 0.25. At 0.5 both draw with
        // 0.5.
        val fb = engine.frameBmp
        // Bubble is drawn on OVER only.
        val bubble = if (layer == PetLayer.OVER) director.bubble else ""
        // A bubble alone is enough to draw, so OVER still shows speech while the small form is
        // faded out.
        if (pose.alpha > 0.01f && fb != null && (pushCap > 0.01f || bubble.isNotEmpty())) {
            drawPet(pose, director.actor, fb, engine.frameAspect, pushCap,
                bubble, pose.grabbed, director.profile.facingSign,
                engine.fadeBmp, engine.fadeAspect,
                // Crossfade progress, 0 when there's no fading frame.
                if (engine.fadeBmp != null) director.actor.fadeProgress(SystemClock.elapsedRealtime()) else 0f)
        }
        // Flying projectiles are drawn on OVER only.
        if (layer == PetLayer.OVER) {
            controller.bearFly.value?.let { drawFlyingBear(it) }
            controller.envelopeFly.value?.let { drawFlyingEnvelope(it) }
            val fly = controller.shoeFly.value
            val sp = director.packs?.packs?.get("shoe_smash")
            if (fly != null && sp?.projectile != null && sp.projectileH > 0f) {
                val sb = decodeFrame(context, sp.projectile!!)
                // The shoe is drawn at projectileH times the pet's current height.
                if (sb != null) drawFlyingShoe(fly, sb, pose.currentH * sp.projectileH)
            }
        }
    }
}

fun notifyXiaozhiBound() { PetEngineHolder.notifyBound() }

fun notifyXiaozhiGreetAfterTeach() { PetEngineHolder.greetAfterOneTapTeach() }

/** Re-sends the pet name and owner title to Xiaozhi. */
fun retellNamesToXiaozhi(petName: String, ownerTitle: String) { PetEngineHolder.retellNames(petName, ownerTitle) }

/** true while the first-bind greeting marker file hasn't been written yet. */
fun xiaozhiFirstBindPending(context: Context): Boolean = !File(context.filesDir, "xz_hello_sent").exists()

/**
 * This is null when no engine has been created yet.
 */
fun petVoiceManager(): PetVoiceManager? = PetEngineHolder.engine?.voice
