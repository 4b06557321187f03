/*
 * Shows a full-screen dimmed overlay that fades in and out with visible and offers app widget
 * entries in a three-column grid. WidgetRepositorySheet draws a header with a close button and
 * hosts RepoAppWidgetTab. The tab loads entries through loadAppWidgetEntries and keeps them in
 * remembered state. Picking a cell calls onDismiss first and then onPick with the chosen entry.
 * While loading, or when the list is empty, a single message item replaces the cells.
 */
package com.talleto.launcher.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Provides a no-op default so callers can leave out onPick.
 */
internal object WidgetRepositorySheetNoPick : (AppWidgetEntry) -> Unit {
    override fun invoke(entry: AppWidgetEntry) {
    }
}

/**
 * Must be called inside a BoxScope. Once visible turns false and the exit fade ends, the content
 * leaves composition and the tab's remembered state goes with it, so showing the sheet again loads
 * the entries anew.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun BoxScope.WidgetRepositorySheet(
    visible: Boolean,
    onDismiss: () -> Unit = WidgetRepositorySheetDismiss,
    onPick: (AppWidgetEntry) -> Unit = WidgetRepositorySheetNoPick,
) {
    AnimatedVisibility(visible, enter = fadeIn(tween(220)), exit = fadeOut(tween(180))) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.88f))) {
            Column(modifier = Modifier.fillMaxSize().padding(18.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("仓库", color = Color.White, fontSize = 18.sp)
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .clickable { onDismiss() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Close,
                            contentDescription = "关闭",
                            tint = Color.White,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))
                // The sheet starts closing before onPick runs; both calls happen inside the same
                // click handler.
                RepoAppWidgetTab(onPick = { entry ->
                    onDismiss()
                    onPick(entry)
                })
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RepoAppWidgetTab(onPick: (AppWidgetEntry) -> Unit) {
    var entries by remember { mutableStateOf<List<AppWidgetEntry>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Keyed on context, the load runs when the tab enters composition and again only if
    // LocalContext changes. Leaving composition cancels it mid-load. Until the effect sets
    // isLoading, the first frame sees an empty, not-loading state.
    LaunchedEffect(context) {
        isLoading = true
        entries = loadAppWidgetEntries(context)
        isLoading = false
    }

    LazyVerticalGrid(
        state = rememberLazyGridState(),
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // isLoading is checked first, so during a reload any earlier entries stay hidden behind
        // the loading message. Only a finished load with an empty list shows the empty message.
        when {
            // No span is given, so this message takes one of the three columns and its text wraps
            // within that width.
            isLoading -> item {
                Text("加载中…", color = Color.White.copy(alpha = 0.72f), fontSize = 13.sp)
            }

            entries.isEmpty() -> item {
                Text(
                    "暂无可用的应用小组件。请先在系统中安装带「小组件仓库」的应用。",
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }

            else -> {
                // The content object, the key adapter and the content-type adapter all index the
                // same entries list, so they agree on every position.
                val itemContent = RepoAppWidgetItemContent(entries, onPick)
                // Keys are the providers, so each entry needs a distinct provider, because lazy
                // layouts reject duplicate keys. Every item reports the same null content type, so
                // all cells share one reuse pool.
                items(
                    count = entries.size,
                    key = RepoAppWidgetKeyItems(RepoAppWidgetProviderKey, entries),
                    contentType = RepoAppWidgetContentTypeItems(RepoAppWidgetNullKey, entries),
                    itemContent = { index -> with(itemContent) { invoke(index) } },
                )
            }
        }
    }
}
