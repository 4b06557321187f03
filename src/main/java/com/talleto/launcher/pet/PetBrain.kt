package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Offset

/** 大脑 — 每个出入口独立决策，输出 [PetDirective]。 */
interface PetBrain {
    /**
     * Null means nothing to do now (for example while chatting).
     */
    fun nextDirective(ctx: PetContext): PetDirective?
    /**
     * A null region means the tap resolved to no body part.
     */
    fun onTap(ctx: PetContext, pos: Offset, region: PetBodyRegion? = null): PetDirective?
    fun onDoubleTap(ctx: PetContext): PetDirective?
    fun onFormPinch(ctx: PetContext, grow: Boolean): PetDirective?
    /** 解锁 → 醒来反应。返 null = 不应激醒 */
    fun onUnlock(ctx: PetContext): PetDirective? = null
    /** 每帧走进度 */
    fun tick(ctx: PetContext)
    /** 一段指令做完后回调 */
    fun onDirectiveDone(ctx: PetContext, d: PetDirective)
    /** 把"刚做完什么"+交互事件一起送进大脑；默认 no-op */
    fun onInteraction(ctx: PetContext, event: String, wasDoing: String = "", region: PetBodyRegion? = null) {}
}
