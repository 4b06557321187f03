package com.talleto.launcher.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.WidgetType

/** 「添加」菜单 — 抽屉 / 联系人 标签页 */
internal class AddMenuDrawerTab(
    private val handleCreate: (PlacementPayload) -> Unit,
) {
    @Composable
    fun Content() {
        // Keyed on handleCreate, so both lambdas keep their identity across recompositions and are
        // rebuilt only when a different handleCreate is passed.
        val onPick = remember(handleCreate) {
            { handleCreate(PlacementPayload(WidgetType.DRAWER)) }
        }
        val onPickContacts = remember(handleCreate) {
            { handleCreate(PlacementPayload(WidgetType.CONTACTS)) }
        }
        RepoDrawerTab(
            onPick = onPick,
            onPickContacts = onPickContacts,
        )
    }
}
