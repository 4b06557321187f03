/*
 * Draws a clock's time string as Compose text in the widget style's colour, size and a light
 * weight, with tabular digits so that every digit takes the same width. When the style sets a
 * digit shrink it lays the characters out one by one in a row, and each character at an odd
 * position gets a smaller font. Otherwise it draws the whole string as one single-line Text.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.talleto.launcher.data.WidgetStyle

/** Clock time text; with a digit shrink set, every second character is drawn smaller. */
@Composable
internal fun ClockWidgetTextContent(style: WidgetStyle, text: String, font: FontFamily) {
    if (style.digitShrink > 0f) {
        // The widget text offset is applied only when textFit is null.
        val baseMod = if (style.textFit == null) Modifier.widgetTextOffset(style) else Modifier
        Row(modifier = baseMod, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The index counts every character, separators included. For "12:34" at textSize 48
            // and digitShrink 0.25, the '2' and '3' are drawn at 36sp and the rest at 48sp.
            var digitIdx = 0
            text.forEach { ch ->
                val sp = if (digitIdx % 2 == 1) style.textSize * (1f - style.digitShrink) else style.textSize
                val digStyle = LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
                // Baseline alignment keeps the smaller characters on the same text line as the
                // full-size ones, not pinned to the row's top.
                Text(ch.toString(), Modifier.alignByBaseline(),
                    color = Color(style.textColor), fontSize = sp.sp, fontWeight = FontWeight.Light, fontFamily = font,
                    style = digStyle)
                digitIdx++
            }
        }
    } else {
        // The tabular-figure feature ("tnum") is requested here as well, so both paths give digits
        // the same width.
        val textStyle = LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
        val baseMod = if (style.textFit == null) Modifier.widgetTextOffset(style) else Modifier
        Text(text, modifier = baseMod, color = Color(style.textColor),
            fontSize = style.textSize.sp, fontWeight = FontWeight.Light, fontFamily = font,
            maxLines = 1, style = textStyle)
    }
}
