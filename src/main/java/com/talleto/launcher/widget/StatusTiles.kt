/*
 * Draws the battery widget and the status and toggle tiles with Compose. BatteryWidgetContent
 * reads the battery status and derives one charge phase from rememberChargePhase. It hands that
 * phase to whichever body the widget's battery icon style picks, and the ring, bolt, bars and icon
 * painters use it only to pulse alpha. Status tiles go through tileState, which turns one system
 * reading into a TileState holding an on flag, a built-in icon name, a text and a level.
 * TileLayout then renders that state through StatusGlyph, and toggle buttons build the same
 * TileState from their op and reuse TileLayout.
 */
package com.talleto.launcher.widget

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.BatteryIconStyle
import com.talleto.launcher.data.StatusTile
import com.talleto.launcher.data.StatusTileIcon
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.data.isToggleTile
import kotlin.math.roundToInt

/*
 * Battery widget parts, the status tiles (Wi-Fi, cell, Bluetooth, brightness, volume, torch,
 * compass, RAM, storage, DND, airplane, rotate, mobile data, hotspot) and the toggle button.
 */

private val LOW_BATTERY = Color(0xFFFF453A)
/**
 * Used by the ring, the bolt and the battery icon fill while charging. LOW_BATTERY colours levels
 * 0..20 only when not charging.
 */
private val CHARGE_GREEN = Color(0xFF30D158)

/** A charging animation phase 0..1, null when not charging. */
@Composable
private fun rememberChargePhase(charging: Boolean): Float? {
    // Returning before rememberInfiniteTransition means the transition exists only while charging,
    // so nothing animates while idle. Callers treat the null result as full strength through `?:
    // 1f`.
    if (!charging) return null
    val t = rememberInfiniteTransition(label = "charge")
    // Ramps linearly from 0 to 1 over 1400 ms and then jumps back to 0 (Restart, not Reverse), so
    // each pulse fades in and then cuts off.
    val phase by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart), label = "chargePhase")
    return phase
}

@Composable
internal fun BatteryPercentText(pct: Int, style: WidgetStyle, tint: Color, font: FontFamily) {
    // A negative percent means unknown and shows a placeholder instead of a number. No clamping is
    // done, so the value prints as given.
    Text(if (pct < 0) "--%" else "$pct%", color = tint, fontSize = style.textSize.sp, fontWeight = FontWeight.Medium, fontFamily = font, maxLines = 1)
}

/** A ring filled clockwise to [pct]; dashed track for RING_DASHED; green while charging. */
@Composable
internal fun BatteryRing(pct: Int, charging: Boolean, dashed: Boolean, tint: Color, size: Float, chargePhase: Float?) {
    Canvas(Modifier.size(size.dp)) {
        // The stroke width is 12% of the smaller side, and insetting the arc by half the stroke
        // keeps the stroke inside the canvas. Example: a 50 px canvas gives w = 6, inset = 3 and a
        // 44×44 arc box.
        val w = this.size.minDimension * 0.12f
        val inset = w / 2f
        val arcSize = Size(this.size.width - w, this.size.height - w)
        // The same dash pattern goes on both the track and the level arc, so RING_DASHED dashes
        // the fill as well.
        val effect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(w * 0.9f, w * 0.7f)) else null
        drawArc(tint.copy(alpha = 0.25f), 0f, 360f, false, Offset(inset, inset), arcSize, style = Stroke(w, pathEffect = effect))
        // Sweeps 3.6 degrees per percent, so 45% sweeps 162 degrees. Clamping makes an unknown
        // (negative) level an empty arc and caps the arc at a full circle.
        val sweep = 3.6f * pct.coerceIn(0, 100)
        val color = when {
            // Charging wins over the low-battery colour. Alpha runs 0.6..1.0 with the phase, and a
            // null phase gives full alpha.
            charging -> CHARGE_GREEN.copy(alpha = 0.6f + 0.4f * (chargePhase ?: 1f))
            // A negative (unknown) level is outside 0..20, so it keeps the plain tint rather than
            // the low colour.
            pct in 0..20 -> LOW_BATTERY
            else -> tint
        }
        // Starts at -90 degrees, so the level grows from the top.
        drawArc(color, -90f, sweep, false, Offset(inset, inset), arcSize, style = Stroke(w, cap = StrokeCap.Round, pathEffect = effect))
    }
}

/** A lightning bolt that pulses with the charging phase. */
@Composable
internal fun ChargingBolt(size: Float, chargePhase: Float?) {
    Canvas(Modifier.size(size.dp)) {
        // Scales a 24-unit design grid to the canvas, and the bolt points below are in grid units.
        // A 48 px canvas gives s = 2.
        val s = this.size.minDimension / 24f
        val bolt = Path().apply {
            moveTo(13f * s, 2f * s); lineTo(5f * s, 13.5f * s); lineTo(11f * s, 13.5f * s)
            lineTo(10f * s, 22f * s); lineTo(19f * s, 9.5f * s); lineTo(13f * s, 9.5f * s); close()
        }
        // Alpha follows the phase from 0.55 to 1.0. With no phase the bolt is drawn solid.
        drawPath(bolt, CHARGE_GREEN.copy(alpha = 0.55f + 0.45f * (chargePhase ?: 1f)))
    }
}

/** Five upright bars coloured red to green, lit up to the level; the next bar blinks while charging. */
@Composable
internal fun BatteryBars(pct: Int, tint: Color, height: Float, chargePhase: Float?) {
    val colors = listOf(Color(0xFFFF453A), Color(0xFFFF9F0A), Color(0xFFFFD60A), Color(0xFF9BE15D), Color(0xFF30D158))
    Canvas(Modifier.size((height * 1.1f).dp, height.dp)) {
        val n = colors.size
        val gap = this.size.width * 0.06f
        // The bar width is the share left after n - 1 gaps. Example: a width of 110 gives gap =
        // 6.6 and bw = (110 - 26.4) / 5 = 16.72.
        val bw = (this.size.width - gap * (n - 1)) / n
        // Rounds up in steps of 20 percent: 0 lights no bar, 1..20 one bar, 21..40 two and 100 all
        // five. An unknown (negative) level lights none.
        val lit = if (pct < 0) 0 else ((pct + 19) / 20).coerceIn(0, n)
        for (i in 0 until n) {
            // Heights step up as 0.45 + 0.55 * (i + 1) / 5 of the canvas, from 0.56 for the first
            // bar to 1.0 for the last.
            val h = this.size.height * (0.45f + 0.55f * (i + 1) / n)
            val a = when {
                i < lit -> 1f
                // Only the first unlit bar blinks while charging. When all five bars are lit, lit
                // equals n, so no bar matches and nothing blinks.
                i == lit && chargePhase != null -> chargePhase
                else -> 0f
            }
            // A faint track is drawn under every bar, lit or not, and each bar is anchored to the
            // bottom edge.
            drawRoundRect(tint.copy(alpha = 0.2f), Offset(i * (bw + gap), this.size.height - h), Size(bw, h), CornerRadius(bw / 3f))
            if (a > 0f) drawRoundRect(colors[i].copy(alpha = a), Offset(i * (bw + gap), this.size.height - h), Size(bw, h), CornerRadius(bw / 3f))
        }
    }
}

/** A battery outline filled to the level, with a bolt while charging. */
@Composable
internal fun BatteryIcon(pct: Int, charging: Boolean, tint: Color, modifier: Modifier, chargePhase: Float?) {
    Canvas(modifier) {
        val w = this.size.width
        val h = this.size.height
        val stroke = h * 0.1f
        // The body takes 88% of the width. The cap starts 2% further right and is 8% wide, so
        // together they reach 98%.
        val bodyW = w * 0.88f
        // Offsetting by half the stroke keeps the outline inside the canvas.
        drawRoundRect(tint, Offset(stroke / 2, stroke / 2), Size(bodyW - stroke, h - stroke), CornerRadius(h * 0.2f), style = Stroke(stroke))
        drawRoundRect(tint, Offset(bodyW + w * 0.02f, h * 0.32f), Size(w * 0.08f, h * 0.36f), CornerRadius(w * 0.03f))
        // The fill width is proportional to the clamped level, so an unknown level draws no fill.
        val level = pct.coerceIn(0, 100) / 100f
        val fillColor = when {
            charging -> CHARGE_GREEN
            pct in 0..20 -> LOW_BATTERY
            else -> tint
        }
        // The fill is inset by 1.8 strokes, which leaves a visible gap between the outline and the
        // fill.
        val inner = stroke * 1.8f
        drawRoundRect(fillColor, Offset(inner, inner), Size((bodyW - inner * 2) * level, h - inner * 2), CornerRadius(h * 0.1f))
        if (charging) {
            val s = h / 24f
            // The bolt's x points span 6..18 of the 24-unit grid. Subtracting 12 units centres it
            // on the body, not on the whole canvas, and the scale comes from the height.
            val cx = bodyW / 2 - 12f * s
            val bolt = Path().apply {
                moveTo(cx + 13f * s, 2f * s); lineTo(cx + 6f * s, 13.5f * s); lineTo(cx + 11f * s, 13.5f * s)
                lineTo(cx + 10f * s, 22f * s); lineTo(cx + 18f * s, 9.5f * s); lineTo(cx + 13f * s, 9.5f * s); close()
            }
            // The bolt is white over the fill, with alpha 0.7..1.0 following the phase.
            drawPath(bolt, Color.White.copy(alpha = 0.7f + 0.3f * (chargePhase ?: 1f)))
        }
    }
}

@Composable
internal fun BatteryWidgetContent(widget: WidgetData) {
    val style = widget.style
    val status by rememberBatteryStatus()
    // Computed once here and shared by every body, so all battery parts pulse in step.
    val chargePhase = rememberChargePhase(status.charging)
    val font = widgetFontFamily(style.fontFamily)
    val tint = Color(style.textColor)
    val fgOverride = hasForegroundOverride(style)
    // The text offset modifier is applied only when no fit mode is set. With a fit mode, no offset
    // is applied.
    val textMod = if (style.textFit == null) Modifier.widgetTextOffset(style) else Modifier
    AutoFitText(style.textFit, style) {
        // Both ring styles go to the ring body, BARS to a column, and any other style to a row
        // with a 2:1 icon box sized from the text size. Each helper returns a composable that is
        // invoked at once with ().
        when (widget.batteryIcon) {
            BatteryIconStyle.RING_SOLID, BatteryIconStyle.RING_DASHED -> BatteryWidgetBody(
                textMod, fgOverride, style.showLabel, widget.batteryTextInside, status.pct, status.charging,
                widget, tint, style, chargePhase, font,
            )()
            BatteryIconStyle.BARS -> BatteryColumnContent(textMod, fgOverride, status.pct, tint, style, chargePhase, style.showLabel, font)()
            else -> BatteryRowContent(
                textMod, fgOverride, status.pct, status.charging, tint,
                Modifier.size((style.textSize * 2f).dp, style.textSize.dp), chargePhase, style.showLabel, style, font,
            )()
        }
    }
}

/** The look of a status tile at one moment: on/off, its icon and its text. */
private class TileState(val on: Boolean, val icon: String, val text: String, val level: Float = 1f)

@Composable
private fun tileState(type: WidgetType): TileState = when (type) {
    WidgetType.WIFI -> rememberWifiStatus().value.let { w ->
        val on = w?.connected == true
        // Connected sets on, while enabled picks the icon, so an enabled but unconnected Wi-Fi
        // shows the normal icon with the off colour. The SSID is preferred as text, and a null
        // reading counts as off with level 0.
        TileState(on, if (w?.enabled == true) "wifi" else "wifi-off", w?.ssid ?: if (w?.enabled == true) "WiFi" else "WiFi 关", (w?.percent ?: 0) / 100f)
    }
    WidgetType.CELL -> {
        val cell = rememberCellStatus().value
        val airplane = rememberAirplaneOn().value
        // Airplane mode forces the tile off and swaps both the icon and the text. level is the
        // signal level out of 4, with negatives clamped to 0, so level 3 gives 0.75. An empty
        // network name falls back to a fixed text.
        TileState(!airplane && cell.level > 0, if (airplane) "signal-off" else "signal", if (airplane) "无信号" else cell.net.ifEmpty { "信号" }, (cell.level.coerceAtLeast(0)) / 4f)
    }
    WidgetType.BLUETOOTH -> rememberBluetoothStatus().value.let { b ->
        val text = b.deviceName?.let { n -> b.battery?.let { "$n $it%" } ?: n } ?: if (b.enabled) "蓝牙" else "蓝牙 关"
        TileState(b.enabled, if (b.enabled) "bluetooth" else "bluetooth-off", text)
    }
    WidgetType.BRIGHTNESS -> rememberBrightness().value.let { br ->
        TileState(br.auto, "brightness-auto", if (br.auto) "自动" else "${br.value * 100 / 255}%", br.value / 255f)
    }
    /**
     * Integer percent of the stream maximum: 7 of 15 shows 46% and level 0.467.
     */
    WidgetType.VOLUME -> rememberVolume().value.let { v -> TileState(v.level > 0, "tune", "${v.level * 100 / v.max}%", v.level.toFloat() / v.max) }
    /**
     * A null torch reading counts as off.
     */
    WidgetType.TORCH -> (rememberTorchOn().value == true).let { TileState(it, if (it) "lamp" else "flashlight", "手电筒") }
    /**
     * The compass tile is always on. The azimuth is rounded before % 360, so 359.6 shows 0°, and
     * the raw azimuth goes into level to rotate the icon.
     */
    WidgetType.COMPASS -> rememberAzimuth().value.let { az -> TileState(true, "target", "${az.roundToInt() % 360}° ${compassPoint(az)}", az) }
    /**
     * The same memory reader serves RAM (false) and storage (true). The used percent is both the
     * text and, divided by 100, the level.
     */
    WidgetType.RAM -> rememberMemStatus(false).value.usedPercent().let { TileState(true, "speed", "内存 $it%", it / 100f) }
    WidgetType.STORAGE -> rememberMemStatus(true).value.usedPercent().let { TileState(true, "apps", "存储 $it%", it / 100f) }
    WidgetType.DND -> rememberDndOn().value.let { TileState(it, "security", "勿扰") }
    WidgetType.AIRPLANE -> rememberAirplaneOn().value.let { TileState(it, if (it) "signal-off" else "signal", "飞行模式") }
    WidgetType.ROTATE -> rememberRotateOn().value.let { TileState(it, "rotate", if (it) "自动旋转" else "锁定方向") }
    WidgetType.MOBILE_DATA -> rememberMobileDataOn().value.let { TileState(it, if (it) "signal" else "signal-off", "移动数据") }
    WidgetType.HOTSPOT -> rememberHotspotOn().value.let { TileState(it, if (it) "hotspot" else "hotspot-off", "热点") }
    else -> TileState(false, "apps", "")
}

/**
 * Splits the circle into eight 45-degree sectors centred on the points. Adding 382.5 (360 + 22.5)
 * moves the sector edges to multiples of 45 and keeps small negative inputs positive. Examples: az
 * = 30 gives 412.5 % 360 = 52.5, and 52.5 / 45 = 1, the second entry; az = -10 gives 12.5, the
 * first entry.
 */
private fun compassPoint(az: Float): String =
    listOf("北", "东北", "东", "东南", "南", "西南", "西", "西北")[(((az % 360f) + 382.5f) % 360f / 45f).toInt() % 8]

/** The chosen status icon style: a switch, an LED dot, a Wi-Fi fan, or the built-in icon. */
@Composable
private fun StatusGlyph(iconStyle: String?, state: TileState, tint: Color, modifier: Modifier) {
    // A null or unknown style falls through to the tile's own built-in icon.
    when (iconStyle) {
        StatusTileIcon.SWITCH -> Canvas(modifier) {
            val h = size.height * 0.55f
            val top = (size.height - h) / 2
            drawRoundRect(if (state.on) tint else tint.copy(alpha = 0.3f), Offset(0f, top), Size(size.width, h), CornerRadius(h / 2))
            val r = h * 0.4f
            // The knob radius is 40% of the track height, and its centre sits half a track height
            // from the end, so it never touches the edge. On puts the knob at the right.
            drawCircle(Color.White, r, Offset(if (state.on) size.width - h / 2 else h / 2, size.height / 2))
        }
        StatusTileIcon.LED -> Canvas(modifier) {
            drawCircle(if (state.on) tint else tint.copy(alpha = 0.25f), size.minDimension * 0.32f)
        }
        StatusTileIcon.WIFI_FAN -> Box(modifier) {
            BuiltinIconLayer("wifi", tint.copy(alpha = 0.25f), Modifier.fillMaxSize())
            // A second fan is stacked on a faint full one. While on, its alpha rises from 0.35 to
            // 1 with the level, so level 0.5 gives 0.675; while off it is hidden.
            BuiltinIconLayer("wifi", tint.copy(alpha = if (state.on) 0.35f + 0.65f * state.level else 0f), Modifier.fillMaxSize())
        }
        else -> {
            // Only the target icon rotates, by minus the azimuth held in level, so it
            // counter-turns as the device turns.
            val rot = if (state.icon == "target") Modifier.rotate(-state.level) else Modifier
            BuiltinIconLayer(state.icon, tint, modifier.then(rot))
        }
    }
}

/** The icon and text of a status tile, coloured with its on colour while on. */
@Composable
internal fun StatusTileContent(widget: WidgetData) {
    val style = widget.style
    val state = tileState(widget.type)
    // A per-widget colour wins over the type's default.
    val onColor = Color(widget.statusOnColor ?: StatusTile.defaultOnColor(widget.type))
    // A tile that is not a toggle tile keeps the text colour even when its state is on.
    val tint = if (state.on && widget.type.isToggleTile) onColor else Color(style.textColor)
    TileLayout(widget, state, tint, onColor)
}

@Composable
private fun TileLayout(widget: WidgetData, state: TileState, tint: Color, onColor: Color) {
    val style = widget.style
    val font = widgetFontFamily(style.fontFamily)
    Box(Modifier.fillMaxSize()) {
        // An active toggle lights its background up unless the widget keeps it still.
        if (state.on && widget.statusBgReactive && (widget.type.isToggleTile || widget.type == WidgetType.TOGGLE_BUTTON)) {
            // A 28% wash of the on colour is drawn before the content box, so it sits underneath
            // the content.
            Box(Modifier.fillMaxSize().background(onColor.copy(alpha = 0.28f)))
        }
        Box(Modifier.fillMaxSize(), contentAlignment = androidx.compose.ui.Alignment.Center) {
            // An icon size of 0 or less means auto, which is 1.6 times the text size; 14 sp text
            // gives a 22.4 dp icon.
            val iconSide = if (style.iconSize > 0f) style.iconSize.dp else (style.textSize * 1.6f).dp
            // Toggles default to text below the icon and other tiles to text on the right. The
            // style's textPos overrides both.
            val defaultPos = if (widget.type.isToggleTile || widget.type == WidgetType.TOGGLE_BUTTON) "BOTTOM" else "RIGHT"
            AutoFitText(style.textFit, style) {
                StatusRowContent(
                    row = false,
                    position = style.textPos ?: defaultPos,
                    style = style,
                    gap = 6.dp,
                    text = {
                        if (style.showLabel) {
                            // Only toggle buttons show the custom label. Status tiles always show
                            // their live state text, and the label uses the text colour rather
                            // than the on tint.
                            Text(widget.label?.takeIf { widget.type == WidgetType.TOGGLE_BUTTON } ?: state.text, color = Color(style.textColor),
                                fontSize = style.textSize.sp, fontFamily = font, maxLines = 1)
                        }
                    },
                    icon = { m -> StatusGlyph(widget.statusIcon, state, tint, m.size(iconSide)) },
                )
            }
        }
    }
}

/** A toggle button: the on or off icon of its op (or the chosen ones), tinted with its on colour while on. */
@Composable
internal fun ToggleButtonContent(widget: WidgetData) {
    val on = rememberToggleOn(widget.toggleOp)
    val (offIcon, onIcon) = toggleButtonIcons(widget)
    // Each custom icon overrides the op default only for its own state.
    val icon = if (on) widget.toggleIconOn ?: onIcon else widget.toggleIconOff ?: offIcon
    val onColor = Color(widget.statusOnColor ?: StatusTile.defaultOnColor(WidgetType.TOGGLE_BUTTON))
    // With no label set, the op's default label is the text.
    val state = TileState(on, icon, widget.label ?: toggleOpLabel(widget.toggleOp))
    // The tint is picked directly from on, without the isToggleTile check that StatusTileContent
    // makes.
    TileLayout(widget, state, if (on) onColor else Color(widget.style.textColor), onColor)
}

/** The chip label of a toggle op, as the text page lists them. */
internal fun toggleOpLabel(op: String?): String = when (op) {
    "MUTE_TOGGLE" -> "静音"
    "DND_TOGGLE" -> "勿扰"
    "TORCH" -> "手电筒"
    "BLUETOOTH_TOGGLE" -> "蓝牙"
    "WIFI_TOGGLE" -> "WiFi"
    "AIRPLANE_TOGGLE" -> "飞行模式"
    "ROTATE_TOGGLE" -> "自动旋转"
    "MOBILE_DATA_TOGGLE" -> "移动数据"
    "HOTSPOT_TOGGLE" -> "热点"
    "AUTO_BRIGHTNESS_TOGGLE" -> "自动亮度"
    else -> "开关"
}

/** The default (off, on) built-in icons of a toggle button's op. */
fun toggleButtonIcons(widget: WidgetData): Pair<String, String> = when (widget.toggleOp) {
    "TORCH" -> "flashlight" to "lamp"
    "BLUETOOTH_TOGGLE" -> "bluetooth-off" to "bluetooth"
    "WIFI_TOGGLE" -> "wifi-off" to "wifi"
    "AIRPLANE_TOGGLE" -> "signal" to "signal-off"
    "ROTATE_TOGGLE" -> "rotate" to "rotate"
    "MOBILE_DATA_TOGGLE" -> "signal-off" to "signal"
    "HOTSPOT_TOGGLE" -> "hotspot-off" to "hotspot"
    "AUTO_BRIGHTNESS_TOGGLE" -> "brightness-auto" to "brightness-auto"
    "DND_TOGGLE" -> "security" to "security"
    else -> "tune" to "tune"
}
