/*
 * Places a battery icon to the left of the percentage text in a vertically centred row, as a
 * composable lambda object. The constructor fields are the only inputs to invoke, and the caller
 * passes in the icon modifier, tint and charge phase already resolved.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.WidgetStyle

/** row: [battery icon + percentage] */
internal class BatteryRowContent(
    private val textMod: Modifier,
    private val fgOverride: Boolean,
    private val pct: Int,
    private val charging: Boolean,
    private val tint: Color,
    private val iconModifier: Modifier,
    private val chargePhase: Float?,
    private val showText: Boolean,
    private val style: WidgetStyle,
    private val font: FontFamily
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(textMod, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            if (!fgOverride) {
                // A negative pct dims only the icon to 35% alpha, so with pct -1 an opaque tint
                // becomes translucent. The percentage text below still gets the original tint.
                val tintF = if (pct >= 0) tint else tint.copy(alpha = 0.35f)
                BatteryIcon(pct, charging, tintF, iconModifier, chargePhase = chargePhase)
                // The 6dp gap is added only between icon and text, never after a lone icon.
                if (showText) Spacer(Modifier.width(6.dp))
            }
            if (showText) BatteryPercentText(pct, style, tint, font)
        }
    }
}
