/*
 * Returns a remembered callback that flips the align menu flag when there is a batch or single
 * selection, and otherwise only shows a short toast.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 打开/关闭组合对齐菜单；没有任何选中时只提示。 */
@Composable
internal fun rememberToggleAlignMenu(
    context: Context,
    selectedId: MutableState<String?>,
    selectedChildId: MutableState<String?>,
    batchSelectedIds: MutableState<Set<String>>,
    alignMenuOpen: MutableState<Boolean>,
): () -> Unit = remember(context) { {
    // A selected component takes priority over a selected child, and either one alone is enough to
    // allow toggling.
    val target = selectedId.value ?: selectedChildId.value
    if (batchSelectedIds.value.isEmpty() && target == null) {
        Toast.makeText(context, "\u8bf7\u5148\u9009\u4e2d\u8981\u64cd\u4f5c\u7684\u7ec4\u4ef6", Toast.LENGTH_SHORT)
            .show()
    } else {
        alignMenuOpen.value = !alignMenuOpen.value
    }
} }
