/*
 * Returns a remembered delete callback. It closes the align menu, then picks one id set from the
 * selection holders and passes it to deleteSelected, or shows a short toast when nothing is
 * selected. The lambda is rebuilt only when context or deleteSelected changes.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 删除所选：批选优先，其次依次取单选组件、子组件、Dock 项；
 * 都没有时提示先点选。[deleteSelected] 负责把删除作为一次可撤销的编辑执行。
 */
@Composable
internal fun rememberDeleteSelected(
    context: Context,
    alignMenuOpen: MutableState<Boolean>,
    batchSelectedIds: MutableState<Set<String>>,
    selectedId: MutableState<String?>,
    selectedChildId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    deleteSelected: (Set<String>) -> Unit,
): () -> Unit {
    return remember(context, deleteSelected) {
        {
            alignMenuOpen.value = false
            // A non-empty batch wins over any single id; for example, batch {a, b} with selectedId
            // c deletes only a and b. Otherwise the first non-null single id becomes a one-element
            // set.
            val ids: Set<String>? = when {
                batchSelectedIds.value.isNotEmpty() -> batchSelectedIds.value
                selectedId.value != null -> setOf(selectedId.value!!)
                selectedChildId.value != null -> setOf(selectedChildId.value!!)
                selectedDockItem.value != null -> setOf(selectedDockItem.value!!)
                else -> null
            }
            if (ids != null) {
                deleteSelected(ids)
            } else {
                Toast.makeText(context, "\u8bf7\u5148\u70b9\u9009\u8981\u5220\u9664\u7684\u7ec4\u4ef6", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }
}
