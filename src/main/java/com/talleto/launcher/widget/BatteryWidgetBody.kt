/*
 * Returns composable content that stacks a battery ring, an optional charging bolt and the
 * percentage text in a top-aligned, horizontally centered column. Which pieces appear, and where
 * the percentage sits, depends on fgOverride, showText, inside and charging.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle

@Composable
internal fun BatteryWidgetBody(
    textMod: Modifier,
    fgOverride: Boolean,
    showText: Boolean,
    inside: Boolean,
    pct: Int,
    charging: Boolean,
    widget: WidgetData,
    tint: Color,
    style: WidgetStyle,
    chargePhase: Float?,
    font: FontFamily,
): @Composable () -> Unit = {
    androidx.compose.foundation.layout.Column(
        modifier = textMod,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When fgOverride is true the ring and bolt are skipped; only the percentage can show.
        if (!fgOverride) {
            Box(contentAlignment = Alignment.Center) {
                // The ring is dashed only when batteryIcon is "RING_DASHED". It grows to 2.6 times
                // textSize when the percentage sits inside it, so 10 gives 26, and is 2.0 times
                // otherwise.
                BatteryRing(
                    pct = pct,
                    charging = charging,
                    dashed = widget.batteryIcon == "RING_DASHED",
                    tint = tint,
                    size = style.textSize * if (inside && showText) 2.6f else 2.0f,
                    chargePhase = chargePhase,
                )
                // Charging wins: the bolt takes the place of the inner percentage even when inside
                // and showText are both true.
                if (charging) {
                    ChargingBolt(
                        size = style.textSize * 1.1f,
                        chargePhase = chargePhase,
                    )
                } else if (inside && showText) {
                    BatteryPercentText(pct, style, tint, font)
                }
            }
            // The percentage goes below the ring, after a 4 dp gap.
            if (showText && !inside) {
                androidx.compose.foundation.layout.Spacer(
                    androidx.compose.ui.Modifier.height(4.dp),
                )
                BatteryPercentText(pct, style, tint, font)
            }
        } else if (showText) {
            BatteryPercentText(pct, style, tint, font)
        }
    }
}
