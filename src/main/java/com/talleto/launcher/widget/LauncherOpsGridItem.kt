/*
 * Draws one selectable tile for a LauncherOps.Op inside a lazy grid: a 44dp circle filled with
 * op.color holding either a built-in icon or op.char, with the title on one line below. The
 * selected flag only changes colours and adds a border, so the caller owns selection state and
 * updates it through onClick, which fires on a tap anywhere in the tile. When the icon id is
 * missing or has no entry in BuiltinIcons.byId, the tile shows the text character instead.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talleto.launcher.action.LauncherOps

/**
 * 启动器动作网格中的单个选项：圆形图标 + 标题，选中时高亮背景并加描边。
 */
@Composable
internal fun LazyGridItemScope.LauncherOpsGridItem(
    op: LauncherOps.Op,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clip runs before background and clickable so the fill and the press indication stay inside
    // the rounded corners. padding comes last, so the padded area still takes taps. The border is
    // added through then only when selected, so unselected tiles have no outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Color(0xFF2A6BD6).copy(alpha = 0.25f) else Color(0xFF161A20))
            .then(
                if (selected) Modifier.border(
                    1.dp,
                    Color(0xFF9DC1FF).copy(alpha = 0.6f),
                    RoundedCornerShape(14.dp),
                ) else Modifier
            )
            .clickable { onClick() }
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Color(op.color)),
            contentAlignment = Alignment.Center,
        ) {
            // A null op.icon skips the lookup, and an id with no entry in BuiltinIcons.byId also
            // gives null; either way the text branch below runs.
            val bi = op.icon?.let { BuiltinIcons.byId[it] }
            if (bi != null) {
                BuiltinIconDraw(bi, Color.White, modifier = Modifier.size(24.dp))
            } else {
                // The fallback glyph is centred in the circle by the Box's contentAlignment and
                // drawn white to stand out on op.color.
                Text(
                    text = op.char,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // One line with an ellipsis keeps long titles from wrapping, so tiles stay the same
        // height. A selected tile colours the title to match its border.
        Text(
            text = op.title,
            color = if (selected) Color(0xFF9DC1FF) else Color.White.copy(alpha = 0.85f),
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
