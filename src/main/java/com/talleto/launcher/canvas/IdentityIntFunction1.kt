package com.talleto.launcher.canvas

/** 编辑工具栏用的恒等 Int 映射。 */
internal object IdentityIntFunction1 : (Int) -> Int {
    /**
     * Returns px unchanged; for example, 48 maps to 48.
     */
    override fun invoke(px: Int) = px
}
