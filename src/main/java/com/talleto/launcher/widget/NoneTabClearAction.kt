package com.talleto.launcher.widget

/** NoneTab 中调用 onClear 的点击回调。 */
internal class NoneTabClearAction(private val onClear: () -> Unit) : (() -> Unit) {
    /**
     * Just forwards to onClear, so it can be passed wherever a () -> Unit is expected.
     */
    override fun invoke() = onClear()
}
