package com.talleto.launcher.pet

/** 某皮肤（profile）下的全部动作帧包，按动作名索引。 */
class FramePackSet(val profile: PetProfile, val packs: Map<String, FramePack>) {

    /** 待机动作名：有 idle 用 idle，否则取非 _in/_out 动作名中最小的一个，都没有则为空串。 */
    val idleAction: String
        get() =
            if (packs.containsKey("idle")) "idle"
            else packs.keys.filterNot { it.endsWith("_in") || it.endsWith("_out") }.minOrNull() ?: ""

    /** 取一个动作的 in/主/out 三段。动作名为空或主段缺失返回 null。 */
    fun segments(action: String): ActionSegments? {
        // An empty idleAction means no pack qualified; returning null early keeps
        // segments(idleAction) safe to call.
        if (action.isEmpty()) return null
        val main = packs[action] ?: return null
        // Intro and outro are optional, keyed by suffix: "wave_in" and "wave_out" belong to
        // "wave".
        val intro = packs["${action}_in"]
        val outro = packs["${action}_out"]
        // 只有主段时沿用主段的 once 标记；带 in/out 段时不按 once 处理
        val onceSnap = intro == null && outro == null && main.once
        return ActionSegments(action, intro, main, outro, onceSnap)
    }

    fun has(action: String): Boolean = packs.containsKey(action)
}
