/*
 * Increments skinsVersion by one so readers of that state see a change, then shows a short toast
 * naming the deleted skin.
 */
package com.talleto.launcher

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.SkinInfo

internal class SkinDeletedToast(
    private val context: Context,
    private val skin: SkinInfo,
    private val skinsVersion: MutableState<Int>,
) {
    fun show() {
        skinsVersion.value = skinsVersion.value + 1
        Toast.makeText(context, "主题「${skin.name}」已删除", Toast.LENGTH_SHORT).show()
    }
}
