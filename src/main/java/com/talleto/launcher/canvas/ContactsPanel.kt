/*
 * Shows the contacts panel and keeps the user's starred contacts. Favourite ids live in private
 * shared preferences as one comma-joined string. loadFavoriteIds reads that string once into
 * remembered state. Each star toggle updates the state and writes the whole list back through
 * saveFavoriteIds. The grouped sections are rebuilt whenever contacts or favourites change, and
 * they go with the favourite ids and the toggle callback to ContactsListArea, which draws the
 * list.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.ContactInfo

/**
 * Both helpers below must use this same file and key. A missing value yields an empty list,
 * because the single blank piece left by split fails toLongOrNull and is dropped.
 */
private const val FAVORITES_PREFS = "contacts_panel"
private const val KEY_FAVORITES = "favorites"

/** 常用联系人的 id，按加入的先后存放。 */
private fun loadFavoriteIds(context: Context): List<Long> =
    context.getSharedPreferences(FAVORITES_PREFS, Context.MODE_PRIVATE).getString(KEY_FAVORITES, "").orEmpty()
        .split(',').mapNotNull { it.toLongOrNull() }

/**
 * The whole list is written each time, so a removal is saved by storing the shorter list. For ids
 * [12, 7] the stored string is "12,7". apply() writes in the background.
 */
private fun saveFavoriteIds(context: Context, ids: List<Long>) {
    context.getSharedPreferences(FAVORITES_PREFS, Context.MODE_PRIVATE).edit()
        .putString(KEY_FAVORITES, ids.joinToString(",")).apply()
}

/**
 * 通讯录面板：随 [progress] 从下方升起；已授权时是常用联系人加 A–Z 分区的列表（点联系人展开
 * 拨号 / 短信 / 收藏），未授权时提示去授权。progress 为 0 时什么也不放。
 */
@Composable
internal fun ContactsContainer(
    enabled: Boolean,
    progress: () -> Float,
    contacts: List<ContactInfo>,
    authorized: Boolean,
    onClose: () -> Unit,
    onRequestPermission: () -> Unit,
) {
    // While the panel is fully lowered nothing is composed, so no preference read or grouping
    // happens.
    if (progress() <= 0f) return
    val context = LocalContext.current
    // Loaded once while this stays in composition; later changes arrive only through the toggle
    // below.
    var favoriteIds by remember { mutableStateOf(loadFavoriteIds(context)) }
    // Favourites come first under their own header, in the order they were starred.
    val grouped = remember(contacts, favoriteIds) {
        // A starred contact still appears in its letter section as well, because the initial
        // grouping is given all contacts.
        val byId = contacts.associateBy { it.contactId }
        // Stored ids whose contact is missing from contacts are skipped here but stay in
        // preferences.
        val favorites = favoriteIds.mapNotNull { byId[it] }
        (if (favorites.isEmpty()) emptyList() else listOf(FAVORITES_SECTION_HEADER to favorites)) +
            groupContactsByInitial(contacts)
    }
    RisingPanel("通讯录", progress, onClose, `ComposableSingletons$ContactsPanelKt`.lambda_1) {
        // The list needs both flags. If either is false the permission prompt is shown, even when
        // permission is already granted but enabled is false.
        if (enabled && authorized) {
            // The toggle appends an absent id or removes a present one, then saves. For example,
            // [3, 9] becomes [9] when 3 is toggled and [3, 9, 5] when 5 is toggled.
            ContactsListArea(
                grouped = grouped,
                favoriteIds = favoriteIds,
                showEmptyHint = contacts.isEmpty(),
                emptyText = "没有联系人\n（桌面上放有通讯录组件时才读取）",
                onToggleFavorite = { c ->
                    favoriteIds = if (c.contactId in favoriteIds) favoriteIds - c.contactId else favoriteIds + c.contactId
                    saveFavoriteIds(context, favoriteIds)
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        } else {
            // weight(1f) takes the height left in the panel, and the centred arrangement puts the
            // prompt in the middle of it.
            Column(
                Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("需要读取通讯录的权限", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
                // The button only forwards to onRequestPermission; the list appears once the
                // caller passes authorized as true.
                Button(
                    onClick = onRequestPermission,
                    modifier = Modifier.padding(top = 14.dp),
                    content = `ComposableSingletons$ContactsPanelKt`.lambda_2,
                )
            }
        }
    }
}
