package com.talleto.launcher.widget

/** UrlTab 中调用 onSave 的点击回调。 */
internal class UrlTabSaveAction(private val onSave: () -> Unit) : (() -> Unit) {
    /**
     * Just forwards to onSave, so it can be passed wherever a () -> Unit is expected.
     */
    override fun invoke() = onSave()
}
