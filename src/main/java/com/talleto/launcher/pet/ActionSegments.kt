package com.talleto.launcher.pet

/** 把一条「动作」拆成 入场 / 循环段 / 出场 三段。
 *   缺少循环段时不可用：调用方只在 [valid] 时用。 */
class ActionSegments(val action: String, val inSeg: FramePack?, val loopSeg: FramePack?, val outSeg: FramePack?, val wholeOnce: Boolean) {
    /**
     * Only the loop segment is required; entry and exit may be null.
     */
    val valid: Boolean get() = loopSeg != null
}
