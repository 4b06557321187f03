/*
 * Arranges a widget's status text and icon: stacked in a column for TOP or BOTTOM, side by side in
 * a row otherwise, and as text alone when row is true. Callers supply both pieces as composables,
 * and the icon always receives a plain Modifier.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.WidgetStyle

/** [row] 为 false 且 [position] 为 TOP/BOTTOM 时用 Column 排版，否则用 Row；[row]=true 时只显示文字。 */
@Composable
internal fun StatusRowContent(
    row: Boolean,
    position: String,
    style: WidgetStyle,
    gap: Dp,
    text: @Composable () -> Unit,
    icon: @Composable (Modifier) -> Unit,
) {
    // The text offset applies only when textFit is null; with a textFit set, the container gets no
    // offset.
    val baseMod = if (style.textFit == null) {
        Modifier.widgetTextOffset(style)
    } else {
        Modifier
    }

    if (!row && (position == "TOP" || position == "BOTTOM")) {
        Column(
            modifier = baseMod,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A positive iconTextGap overrides gap; otherwise a zero gap falls back to 4.dp, so
            // iconTextGap 0 with gap 0.dp gives 4.dp.
            val spacer = if (style.iconTextGap > 0f) {
                style.iconTextGap.dp
            } else {
                gap.takeIf { it != 0.dp } ?: 4.dp
            }
            if (position == "TOP") {
                text()
                Spacer(modifier = Modifier.height(spacer))
                icon(Modifier)
            } else {
                icon(Modifier)
                Spacer(modifier = Modifier.height(spacer))
                text()
            }
        }
    } else {
        Row(
            modifier = baseMod,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Unlike the column branch, a zero gap stays zero here, so text and icon touch.
            val spacer = if (style.iconTextGap > 0f) style.iconTextGap.dp else gap
            if (!row) {
                // Any position other than LEFT, such as RIGHT or an unknown value, puts the icon
                // first.
                if (position == "LEFT") {
                    text()
                    Spacer(modifier = Modifier.width(spacer))
                    icon(Modifier)
                } else {
                    icon(Modifier)
                    Spacer(modifier = Modifier.width(spacer))
                    text()
                }
            } else {
                text()
            }
        }
    }
}
