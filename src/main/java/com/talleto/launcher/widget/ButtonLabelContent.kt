/*
 * Draws a button widget as one line of medium-weight text, as a composable lambda object. Its
 * colour, size and font all come from the widget's style.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetData

/** Button: renders only the label */
internal class ButtonLabelContent(
    private val widget: WidgetData
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null label falls back to the fixed literal shown here.
        Text(
            widget.label ?: "按钮",
            if (widget.style.textFit == null) Modifier.widgetTextOffset(widget.style).padding(horizontal = 8.dp) else Modifier,
            color = Color(widget.style.textColor),
            fontSize = widget.style.textSize.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = widgetFontFamily(widget.style.fontFamily),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
