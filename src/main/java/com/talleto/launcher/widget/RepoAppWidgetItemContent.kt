/*
 * Draws one cell of the widget picker grid: a rounded, clickable card with the entry's preview
 * image, or a dimmed placeholder glyph when there is none, above its label cut to two lines. The
 * grid calls invoke with an index, which is looked up in the items list given at construction. A
 * tap passes that entry to onPick.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RepoAppWidgetItemContent(
    private val items: List<Any?>,
    private val onPick: (AppWidgetEntry) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // This is an unchecked cast, so every index the grid passes must hold an AppWidgetEntry;
        // any other value throws ClassCastException.
        val entry = items[index] as AppWidgetEntry
        // Clip comes before background and clickable, so both the fill and the press ripple follow
        // the 16dp corners. Padding comes last, so the padded area is clickable too.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF22272F))
                .clickable { onPick(entry) }
                .padding(horizontal = 10.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Either branch fills the same fixed 64dp box, so the label starts at the same
                // height whether or not a preview exists.
                entry.preview?.let {
                    Image(
                        bitmap = it,
                        contentDescription = entry.label,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } ?: Text(
                    text = "件",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 22.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = entry.label,
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
