package com.talleto.launcher.widget

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.TextFit
import com.talleto.launcher.data.TextWidgetAlign
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetFont
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.notify.NotificationHub
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

/*
 * Text drawing shared by the widgets: the widget fonts, the text offset, the auto-fit scaling,
 * and the content of TEXT, CLOCK and DATE widgets.
 */

/** The font files of [WidgetFont], copies of fonts the machine had, in assets/fonts. */
private val WIDGET_FONT_FILES = mapOf(
    WidgetFont.GAODUAN to "fonts/gaoduan.ttf",
    WidgetFont.UNBOUNDED to "fonts/unbounded.ttf",
    WidgetFont.GENKAI to "fonts/genkai.ttf",
)

/** The family of a widget font id; the default family for null or an unknown id. */
@Composable
fun widgetFontFamily(font: String?): FontFamily {
    val assets = LocalContext.current.assets
    return remember(font) {
        WIDGET_FONT_FILES[font]?.let { path -> runCatching { FontFamily(Font(path, assets)) }.getOrNull() }
            ?: FontFamily.Default
    }
}

/** Shifts text by the style's offset (dp). */
fun Modifier.widgetTextOffset(style: WidgetStyle): Modifier =
    if (style.textOffsetX == 0f && style.textOffsetY == 0f) this
    else offset(style.textOffsetX.dp, style.textOffsetY.dp)

/**
 * Lays [content] out at its natural size, then scales it to the box: UNIFORM keeps its aspect,
 * STRETCH fills both axes; null draws it as it is. The style's text offset moves the fitted text.
 */
@Composable
internal fun AutoFitText(fit: String?, style: WidgetStyle, content: @Composable () -> Unit) {
    if (fit != TextFit.UNIFORM && fit != TextFit.STRETCH) {
        content()
        return
    }
    Layout(content = AutoFitPlaceableContent(content)) { measurables, constraints ->
        val measurable = measurables.firstOrNull() ?: return@Layout layout(0, 0, placementBlock = AutoFitEmptyPlacementFirst)
        val placeable = measurable.measure(Constraints())
        val w = if (constraints.hasBoundedWidth) constraints.maxWidth else placeable.width
        val h = if (constraints.hasBoundedHeight) constraints.maxHeight else placeable.height
        if (placeable.width == 0 || placeable.height == 0) return@Layout layout(w, h, placementBlock = AutoFitEmptyPlacementSecond)
        var fx = w.toFloat() / placeable.width
        var fy = h.toFloat() / placeable.height
        if (fit == TextFit.UNIFORM) {
            val s = min(fx, fy)
            fx = s
            fy = s
        }
        val scaledW = (placeable.width * fx).roundToInt()
        val scaledH = (placeable.height * fy).roundToInt()
        val target = IntOffset((w - scaledW) / 2, (h - scaledH) / 2)
        layout(w, h, placementBlock = AutoFitPlace(placeable, target, scaledW, style.textOffsetX.dp.toPx(), scaledH, style.textOffsetY.dp.toPx(), fx, fy))
    }
}

/** The text a TEXT widget shows: a bound live value, network text, the linked app's latest notification, or its label. */
@Composable
internal fun textWidgetDisplay(widget: WidgetData): String {
    val bind = widget.labelBind
    if (!bind.isNullOrBlank()) return rememberLiveValue(bind)
    if (!widget.netUrl.isNullOrBlank()) return rememberNetText(widget) ?: "…"
    val pkg = widget.notifyPkg
    if (!pkg.isNullOrBlank()) {
        val messages by NotificationHub.messages.collectAsState()
        val latest = messages[pkg].orEmpty().maxByOrNull { it.postedAt }
        if (latest != null) return listOfNotNull(latest.title, latest.text).joinToString("：")
    }
    return widget.label ?: "文本"
}

@Composable
internal fun TextWidgetContent(widget: WidgetData) {
    val display = textWidgetDisplay(widget)
    val align = when (widget.style.textAlign) {
        TextWidgetAlign.CENTER -> TextAlign.Center
        TextWidgetAlign.RIGHT -> TextAlign.End
        else -> TextAlign.Start
    }
    AutoFitText(widget.style.textFit, widget.style) { TextWidgetLine(widget, widget.style.textFit, display, align)() }
}

/** The current time, refreshed on each second (with seconds) or each minute. */
@Composable
internal fun rememberClockText(pattern: String, tickMs: Long): String {
    val text by produceState(SimpleDateFormat(pattern, Locale.CHINA).format(Date()), pattern, tickMs) {
        while (true) {
            value = SimpleDateFormat(pattern, Locale.CHINA).format(Date())
            delay(tickMs - System.currentTimeMillis() % tickMs)
        }
    }
    return text
}

@Composable
internal fun ClockWidgetContent(widget: WidgetData) {
    val text = rememberClockText(if (widget.showSeconds) "HH:mm:ss" else "HH:mm", if (widget.showSeconds) 1_000L else 60_000L)
    val font = widgetFontFamily(widget.style.fontFamily)
    AutoFitText(widget.style.textFit, widget.style) { ClockWidgetTextContent(widget.style, text, font) }
}

@Composable
internal fun DateWidgetContent(widget: WidgetData) {
    val text = rememberClockText("M月d日 EEEE", 60_000L)
    AutoFitText(widget.style.textFit, widget.style) { DateWidgetTextContent(widget.style, text) }
}
