/*
 * Draws the row at one index of a shared ChatRow list inside a lazy list item. Time rows become a
 * small centered pill with muted text. Message rows go to ChatMsgRow with the manager and, when
 * onDelete is set, a remembered closure that deletes that message. Rows of any other ChatRow type
 * draw nothing.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.pet.PetVoiceManager
import com.talleto.launcher.pet.VoiceMsg

/** One row of [VoiceChatList]: a centered time label or a message. */
internal class VoiceChatItemContent(
    private val items: List<ChatRow>,
    private val manager: PetVoiceManager,
    private val onDelete: ((VoiceMsg) -> Unit)?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val row: ChatRow = this.items[index]
        if (row is ChatRow.Time) {
            Box(
                Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFEDE8DE),
                ) {
                    Text(
                        row.text,
                        Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Color(0xFF8A8272),
                        fontSize = 10.sp,
                    )
                }
            }
        } else if (row is ChatRow.Msg) {
            val item = row.m
            val pet = this.manager
            val del = this.onDelete
            val deleteLambda: (() -> Unit)? =
                if (del != null) {
                    // Keyed on del and row, the same closure survives recomposition until either
                    // changes, and it passes the row's message to del.
                    remember(del, row) { { del(row.m) } }
                } else {
                    // Without onDelete, ChatMsgRow receives null instead of a delete closure.
                    null
                }
            ChatMsgRow(
                item,
                pet,
                deleteLambda,
            )
        }
    }
}
