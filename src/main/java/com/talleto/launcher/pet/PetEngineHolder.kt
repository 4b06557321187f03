/*
 * Keeps a single PetEngine for the process and decides which host drives it, using a key and a
 * heartbeat lease. A host calls tryClaimHost, calls beat while it drives the engine, and calls
 * releaseHost when it stops. Another key can take over only when the last beat is more than 2.5 s
 * old. The other methods pass name and teaching events to the engine's chat, and switchProfile
 * swaps frame packs in place.
 */
package com.talleto.launcher.pet

import android.content.Context
import android.os.SystemClock
import android.util.Log

/**
 * 持有进程内唯一的 [PetEngine]，并在多个宿主之间仲裁由谁驱动引擎。
 */
object PetEngineHolder {
    var engine: PetEngine? = null
    /**
     * elapsedRealtime of the current host's last claim or beat, so wall-clock changes don't affect
     * it.
     */
    var hostBeat: Long = 0L
    var hostKey: Any? = null

    /** 连接后让对话重新教一次当前帧包 */
    fun notifyBound() {
        engine?.let { e -> e.chat.maybeTeachXiaozhi(e.frameSet) }
    }

    /** 更新宠物名与对主人的称呼，并让对话按新名字重新介绍 */
    fun retellNames(petName: String, ownerTitle: String) {
        val e = engine ?: return
        e.petAiConfig = e.petAiConfig.copy(
            petName = petName, ownerTitle = ownerTitle, enabled = true
        )
        e.chat.retellNames(petName, ownerTitle, e.frameSet)
    }

    fun greetAfterOneTapTeach() {
        val e = engine ?: return
        e.chat.greetAfterTeachPending(e.frameSet)
    }

    /**
     * 同一时刻只允许一个宿主驱动引擎；已有其他宿主且其心跳在 2.5s 内时拒绝，
     * 否则由 [key] 接管。
     */
    fun tryClaimHost(key: Any): Boolean = synchronized(this) {
        val now = SystemClock.elapsedRealtime()
        val current = hostKey
        // Example: A beat at 10000 ms, so B is refused at 12000 ms (2000 ≤ 2500) and takes over at
        // 12600 ms. The same key re-claiming always succeeds and refreshes the beat.
        if (current != null && current !== key && now - hostBeat <= 2500L) {
            false
        } else {
            if (current != null && current !== key) {
                Log.i("PetDebug", "引擎宿主接管: 旧宿主心跳停 ${now - hostBeat}ms → 新宿主上位 ${key.hashCode()}")
            }
            hostKey = key
            hostBeat = now
            true
        }
    }

    fun releaseHost(key: Any) {
        synchronized(this) {
            // The identity check means a host that was taken over can't clear its successor's
            // claim.
            if (hostKey === key) {
                hostKey = null
            }
        }
    }

    fun beat(key: Any) {
        synchronized(this) {
            if (hostKey === key) {
                hostBeat = SystemClock.elapsedRealtime()
            }
        }
    }

    fun isHost(key: Any): Boolean = synchronized(this) {
        hostKey === key
    }

    /**
     * The first caller's profileId wins, and later calls get the existing engine with their
     * arguments ignored.
     */
    fun getOrCreate(context: Context, profileId: String): PetEngine =
        engine ?: PetEngine(context, profileId).also { engine = it }

    /** 换形象只换帧包与身份，引擎本身保留；加载失败时保持原形象 */
    fun switchProfile(context: Context, newId: String): Boolean {
        synchronized(this) {
            val e = engine ?: return false
            if (newId == e.profileId) return true
            val set = loadFramePackSet(context, newId)
            if (set == null) {
                Log.w("PetDebug", "switchProfile: $newId 加载失败，保持原形象 ${e.profileId}")
                return false
            }
            val old = e.profileId
            e.profileId = newId
            e.frameSet = set
            // Clears the old profile's frame so it isn't drawn over the new pack.
            e.frameBmp = null
            e.frameAspect = 0f
            e.fadeBmp = null
            e.director.onProfileSwapped(set)
            Log.i("PetDebug", "switchProfile: $old → $newId (${set.packs.size}包)")
            return true
        }
    }
}
