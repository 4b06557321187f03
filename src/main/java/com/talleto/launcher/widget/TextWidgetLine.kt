/*
 * Renders one line of a text widget in the widget's colour, size and font. The style's text offset
 * is applied only when fit is null; a fitted line is drawn without it.
 */
package com.talleto.launcher.widget

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.talleto.launcher.data.WidgetData

/** 文本组件单行：fit 为 null 时按样式加文字偏移，否则不加。 */
internal class TextWidgetLine(
    val widget: WidgetData,
    val fit: String?,
    val display: String,
    val lineAlign: TextAlign,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val color = Color(widget.style.textColor)
        val fontSize = widget.style.textSize.sp
        // Line height is the text size plus 3, e.g. textSize 14 gives 17 sp.
        val lineHeight = (widget.style.textSize + 3).sp
        Text(
            text = display,
            modifier = (if (fit == null) Modifier.widgetTextOffset(widget.style) else Modifier),
            color = color,
            fontSize = fontSize,
            fontFamily = widgetFontFamily(widget.style.fontFamily),
            textAlign = lineAlign,
            lineHeight = lineHeight,
        )
    }
}
