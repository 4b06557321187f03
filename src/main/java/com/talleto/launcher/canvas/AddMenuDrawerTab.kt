/*
 * Offers two fixed creation tiles, one for a DRAWER widget and one for a CONTACTS widget. Each
 * tile calls handleCreate with a PlacementPayload of that type. Content builds the two callbacks,
 * and RepoDrawerTab only lays out the tiles and dispatches clicks.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.WidgetType

/** 「添加」菜单 — 抽屉 / 联系人 标签页 */
internal class AddMenuDrawerTab(
    private val handleCreate: (PlacementPayload) -> Unit,
) {
    @Composable
    fun Content() {
        // remember keyed on handleCreate keeps the same lambda instance across recompositions. It
        // rebuilds the lambda only when a different handleCreate is supplied, so RepoDrawerTab
        // sees equal parameters when nothing has changed.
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

/** The two entry tiles: the app drawer and the contacts panel. */
@Composable
private fun RepoDrawerTab(onPick: () -> Unit, onPickContacts: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The list order sets the tile order: the drawer tile is drawn above the contacts tile,
        // with 8dp between them.
        for ((label, onClick) in listOf("应用抽屉" to onPick, "联系人面板" to onPickContacts)) {
            // clip comes before background and clickable, so both the fill and the press ripple
            // follow the 14dp rounded corners. The whole 56dp-tall, full-width tile is the touch
            // target.
            Box(
                Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF22272F)).clickable { onClick() },
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp)
            }
        }
    }
}
