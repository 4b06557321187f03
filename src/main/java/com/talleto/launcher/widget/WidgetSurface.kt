package com.talleto.launcher.widget

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.AppListProvider
import com.talleto.launcher.data.AppShortcutProvider
import com.talleto.launcher.data.BgFill
import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.IconPackProvider
import com.talleto.launcher.data.IconMask
import com.talleto.launcher.data.ShapeKind
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/*
 * The styled box every widget is drawn in: its shape, background (colour, gradient, image,
 * pattern), border, shadow and foreground layer, plus the app icon and the composition locals the
 * canvas provides to widgets.
 */

/** True inside the canvas layers that host real app widgets (the others show a placeholder). */
val LocalAppWidgetHostEnabled = compositionLocalOf(defaultFactory = LocalAppWidgetHostEnabledDefault)

/** True while the canvas is in edit mode (or a widget is drawn as a placement preview). */
val LocalCanvasEditMode = compositionLocalOf(defaultFactory = LocalCanvasEditModeDefault)

/** The launcher-wide icon mask, used by icons whose own style leaves the mask unset. */
val LocalIconMask = compositionLocalOf(defaultFactory = LocalIconMaskDefault)

/** What a long-press on a taskbar icon does (the canvas opens its icon menu). */
val LocalTaskbarIconLongPress = compositionLocalOf(defaultFactory = LocalTaskbarIconLongPressDefault)

/** A gallery image or a built-in icon drawn over the widget replaces or decorates its content. */
fun hasForegroundOverride(style: WidgetStyle): Boolean =
    style.fgImageFileName != null || style.fgBuiltin != null

/** The shape of a widget's box: circle shapes, full round (pill), else its corner radius (px). */
@Composable
fun widgetShape(data: WidgetData): Shape {
    val style = data.style
    if (data.type == WidgetType.SHAPE && data.shapeKind == ShapeKind.CIRCLE) return CircleShape
    if (style.fullRound) return RoundedCornerShape(50)
    val r = with(LocalDensity.current) { style.cornerRadius.coerceAtLeast(0f).toDp() }
    return RoundedCornerShape(r)
}

/** Clips an icon to the mask: its own, else the launcher-wide one; ORIGINAL leaves it as drawn. */
@Composable
fun iconMaskModifier(mask: String?): Modifier = when (mask ?: LocalIconMask.current) {
    IconMask.CIRCLE -> Modifier.clip(CircleShape)
    IconMask.ROUNDED -> Modifier.clip(RoundedCornerShape(22))
    else -> Modifier
}

/** Loads a stored widget image (files/widget_images) off the main thread; null while loading. */
@Composable
internal fun rememberWidgetImage(name: String?): ImageBitmap? {
    val context = LocalContext.current
    val image by produceState<ImageBitmap?>(null, name) {
        value = name?.let { n ->
            withContext(Dispatchers.IO) { runCatching { loadWidgetBitmap(context, n)?.asImageBitmap() }.getOrNull() }
        }
    }
    return image
}

/** The gallery foreground image, or the built-in icon tinted (auto: light on dark, dark on light). */
@Composable
fun ForegroundIconLayer(style: WidgetStyle, modifier: Modifier = Modifier) {
    val image = rememberWidgetImage(style.fgImageFileName)
    Box(modifier, contentAlignment = Alignment.Center) {
        if (style.fgImageFileName != null) {
            image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        } else {
            style.fgBuiltin?.let { id ->
                BuiltinIconLayer(id, Color(style.fgTint ?: autoFgColor(style)), Modifier.fillMaxSize())
            }
        }
    }
}

/** A gradient across a box of [size]: LINEAR along its angle (0 = left to right), RADIAL from the centre. */
internal fun gradientBrush(g: GradientSpec, size: Size): Brush {
    val colors = listOf(Color(g.startColor), Color(g.endColor))
    if (g.kind == "RADIAL") {
        return Brush.radialGradient(colors, Offset(size.width / 2f, size.height / 2f), max(size.width, size.height) / 2f)
    }
    val rad = Math.toRadians(g.angle.toDouble())
    val dx = cos(rad).toFloat() * size.width / 2f
    val dy = sin(rad).toFloat() * size.height / 2f
    val c = Offset(size.width / 2f, size.height / 2f)
    return Brush.linearGradient(colors, Offset(c.x - dx, c.y - dy), Offset(c.x + dx, c.y + dy))
}

/**
 * The painted surface of a style: background colour or the status bar's automatic colour,
 * gradient, background image (fit / crop / stretch / tile, optionally blurred), built-in pattern
 * and border, all clipped to [shape]. Opacity is left to the caller.
 */
@Composable
fun StyleSurface(
    style: WidgetStyle,
    shape: Shape,
    modifier: Modifier = Modifier,
    autoColor: Boolean = false,
    contentAlignment: Alignment = Alignment.Center,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val density = LocalDensity.current
    val auto = if (autoColor && style.autoBgColor) StatusBarAutoColor.color else null
    // The automatic colour keeps the alpha of the chosen background colour.
    val bg = auto?.copy(alpha = style.bgColor?.let { Color(it).alpha } ?: 1f)
        ?: style.bgColor?.let { Color(it) }
    val bgImage = rememberWidgetImage(style.bgImageFileName)
    val border = if (style.borderWidth > 0f) {
        Modifier.border(with(density) { style.borderWidth.toDp() }, Color(style.borderColor), shape)
    } else Modifier
    Box(modifier.clip(shape).then(border), contentAlignment = contentAlignment) {
        Box(
            Modifier.matchParentSize()
                .then(if (bg != null) Modifier.background(bg) else Modifier)
                .then(style.gradient?.let { g -> Modifier.drawBehind { drawRect(gradientBrush(g, size)) } } ?: Modifier)
        )
        if (bgImage != null) {
            val blur = if (style.blurBg) Modifier.blur(12.dp) else Modifier
            if (style.bgImageFill == BgFill.TILE) {
                Box(Modifier.matchParentSize().then(blur).drawBehind {
                    var y = 0
                    while (y < size.height) {
                        var x = 0
                        while (x < size.width) {
                            drawImage(bgImage, dstOffset = IntOffset(x, y), dstSize = IntSize(bgImage.width, bgImage.height))
                            x += bgImage.width.coerceAtLeast(1)
                        }
                        y += bgImage.height.coerceAtLeast(1)
                    }
                })
            } else {
                val scale = when (style.bgImageFill) {
                    BgFill.CROP -> ContentScale.Crop
                    BgFill.FILL -> ContentScale.FillBounds
                    else -> ContentScale.Fit
                }
                Image(bgImage, null, Modifier.matchParentSize().then(blur), contentScale = scale)
            }
        }
        style.bgPattern?.let { id ->
            BuiltinPatternLayer(id, Color(style.bgPatternColor ?: autoPatternColor(style)), Modifier.matchParentSize())
        }
        content()
    }
}

/**
 * A widget's styled container: shadow, [StyleSurface] in the widget's shape (or [shape]), the
 * content inside the content padding (clipped unless the style lets it overflow), and the
 * foreground layer on top.
 */
@Composable
fun StyledContainer(
    widgetData: WidgetData,
    modifier: Modifier = Modifier,
    shape: Shape? = null,
    contentAlignment: Alignment = Alignment.Center,
    content: @Composable BoxScope.() -> Unit,
) {
    val style = widgetData.style
    val s = shape ?: widgetShape(widgetData)
    val density = LocalDensity.current
    val shadow = if (style.shadow) {
        Modifier.shadow((2f + 14f * style.shadowStrength).dp, s, clip = false)
    } else Modifier
    val pad = with(density) { style.contentPadding.toDp() }
    Box(modifier.then(shadow)) {
        StyleSurface(style, s, Modifier.matchParentSize(), autoColor = widgetData.isStatusBarShape)
        Box(
            Modifier.matchParentSize().then(if (style.clipChildren) Modifier.clip(s) else Modifier).padding(pad),
            contentAlignment = contentAlignment,
            content = content,
        )
        if (hasForegroundOverride(style)) ForegroundIconLayer(style, Modifier.matchParentSize().padding(pad))
    }
}

/**
 * An app's icon (from the icon pack or the system, cached by [AppListProvider]); a shortcut's
 * icon when [shortcutId] is set. Nothing is drawn until it has loaded.
 */
@Composable
fun AppIcon(
    packageName: String,
    modifier: Modifier = Modifier,
    iconSizePx: Int = 0,
    shortcutId: String? = null,
) {
    val context = LocalContext.current
    // A newly chosen icon pack starts the icon over, from that pack.
    val icon by key(IconPackProvider.activePack) { produceState(
        if (shortcutId == null) AppListProvider.peekIcon(packageName, iconSizePx) else AppShortcutProvider.cachedIconOrNull(packageName, shortcutId),
        packageName, iconSizePx, shortcutId,
    ) {
        if (value == null) {
            value = if (shortcutId != null) {
                withContext(Dispatchers.IO) { runCatching { loadShortcutAppIcon(context, packageName, shortcutId) }.getOrNull() }
            } else {
                withContext(Dispatchers.IO, AppIconLoader(context, packageName, iconSizePx))
            }
        }
    } }
    Box(modifier, contentAlignment = Alignment.Center) {
        icon?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
    }
}

/** The slot-local rectangle of a shape child: children sit inside the shape's content padding. */
internal fun shapeChildRect(child: WidgetData, contentPadding: Float): Rect =
    Rect(child.x + contentPadding, child.y + contentPadding, child.x + contentPadding + child.width, child.y + contentPadding + child.height)

/**
 * The child of a shape under a slot-local [point], the topmost (last drawn) first; null when the
 * point is on the shape itself.
 */
fun shapeChildAt(point: Offset, shapeData: WidgetData, shapeChildren: List<WidgetData>, contentPadding: Float): WidgetData? {
    if (shapeData.type != WidgetType.SHAPE) return null
    return shapeChildren.lastOrNull { !it.hidden && shapeChildRect(it, contentPadding).contains(point) }
}
