/*
 * Draws the date string as one Medium-weight line in the style's colour and size, using the font
 * family that widgetFontFamily resolves from the style.
 */
package com.talleto.launcher.widget

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.talleto.launcher.data.WidgetStyle

/**
 * Date widget text.
 */
@Composable
internal fun DateWidgetTextContent(style: WidgetStyle, text: String) {
    val dateFontFamily = widgetFontFamily(style.fontFamily)
    // As with the clock text, the text offset modifier is applied only when the style has no
    // textFit.
    val mod = if (style.textFit == null) Modifier.widgetTextOffset(style) else Modifier
    Text(text, modifier = mod, color = Color(style.textColor),
        fontSize = style.textSize.sp, fontWeight = FontWeight.Medium, fontFamily = dateFontFamily,
        maxLines = 1)
}
