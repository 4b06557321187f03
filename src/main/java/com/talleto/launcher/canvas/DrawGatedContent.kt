/*
 * A draw callback that skips drawing the canvas while the drawer or contacts panel is both open
 * and settled.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/** 画布绘制门控：抽屉或联系人面板打开且已落定时不绘制桌面内容，其余情况照常绘制。 */
private class DrawGatedContent(
    private val drawerOpen: MutableState<Boolean>,
    private val drawerSettled: MutableState<Boolean>,
    private val contactsOpen: MutableState<Boolean>,
    private val contactsSettled: MutableState<Boolean>,
) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        // A panel that is open but not yet settled still leaves the canvas drawn underneath it.
        val hideCanvas = (drawerOpen.value && drawerSettled.value) || (contactsOpen.value && contactsSettled.value)
        if (!hideCanvas) scope.drawContent()
    }
}
