/*
 * Provides the shared look and building blocks for a settings sheet: two colour palettes, a scrim
 * that hosts the sheet, grouped sections and row, switch and chip controls. Controls read the
 * palette from LocalSheetColors, which defaults to the dark palette unless LightSheetTheme wraps
 * them. PropertySheetScrim creates one SheetSliderDimState and provides it through
 * LocalSheetSliderDim. While that state's activeSlider is non-null, the scrim, group chrome and
 * every control using sheetDimFade animate to transparent, and they fade back when it clears.
 */
package com.talleto.launcher.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Default palette returned by LocalSheetColors when no provider is present; arguments are
 * positional, so their order must follow the SheetColors constructor and stay in step with
 * LightSheetColors.
 */
internal val DarkSheetColors = SheetColors(
    Color(0xF2161A22),
    Color.White,
    Color.White.copy(alpha = 0.50f),
    Color.White.copy(alpha = 0.45f),
    Color(0xFF22272F),
    Color.White.copy(alpha = 0.08f),
    Color(0xFF2A2E37),
    Color(0xFF2A6BD6),
    Color.White.copy(alpha = 0.75f),
    Color.White,
    Color(0xFF9DC1FF),
    Color.White.copy(alpha = 0.40f),
    Color.White.copy(alpha = 0.22f),
)

/**
 * Same slots as DarkSheetColors; reached only through LightSheetTheme.
 */
internal val LightSheetColors = SheetColors(
    Color(0xFFF6F7F9),
    Color(0xFF1C1C1E),
    Color(0xFF6D6D72),
    Color(0xFF98989D),
    Color.White,
    Color(0xFFE5E5EA),
    Color(0xFFE8E8ED),
    Color(0xFF2A6BD6),
    Color(0xFF6D6D72),
    Color.White,
    Color(0xFF2A6BD6),
    Color(0xFFC4C4C8),
    Color(0xFFD1D1D6),
)

/**
 * Static local: a new provided value recomposes the whole provided subtree instead of tracking
 * individual readers, which suits a palette that rarely changes.
 */
val LocalSheetColors = staticCompositionLocalOf { DarkSheetColors }

@Composable
fun LightSheetTheme(content: @Composable () -> Unit) {
    // Everything inside content resolves LightSheetColors unless a nested provider overrides it
    // again.
    CompositionLocalProvider(
        LocalSheetColors provides LightSheetColors,
        content = content,
    )
}

// Shared 180ms fade used by every slider-driven dim.
private val SheetDimTween = tween<Float>(durationMillis = 180)

/**
 * Shared horizontal inset so row text and chip rows line up; SettingsDivider's 14.dp start inset
 * matches this value.
 */
val settingsRowPadding = 14.dp

/**
 * Controls outside any PropertySheetScrim read this default state rather than a sheet's own
 * instance.
 */
internal val LocalSheetSliderDim = staticCompositionLocalOf { SheetSliderDimState() }

// Fades sheet controls out while a slider in the sheet is being dragged.
internal fun Modifier.sheetDimFade(): Modifier = composed {
    // composed gives each modified element its own animation state, so every control animates
    // independently from the shared flag.
    val dim = LocalSheetSliderDim.current
    // Target is 0 while any slider is active and 1 otherwise, eased over the shared 180 ms tween.
    val dimAlpha by animateFloatAsState(
        targetValue = if (dim.activeSlider != null) 0.0f else 1.0f,
        animationSpec = SheetDimTween,
        label = "sheetSliderDim",
    )
    // Alpha is applied in a graphics layer, so size and layout are unchanged and rows do not shift
    // while faded.
    graphicsLayer { alpha = dimAlpha }
}

/**
 * Full-screen backdrop for a sheet; content is laid out in a Box aligned to the top start and
 * positions itself.
 */
@Composable
fun PropertySheetScrim(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Slider-dim state is scoped to this sheet.
    val state = remember { SheetSliderDimState() }
    // Every control composed inside content, including groups and rows, shares this one state, so
    // one dragging slider dims the whole sheet.
    CompositionLocalProvider(LocalSheetSliderDim provides state) {
        // Normally 45% black; drops to 0 during a drag so the page behind shows through
        // unobstructed.
        val dim by animateFloatAsState(
            targetValue = if (state.activeSlider != null) 0.0f else 0.45f,
            animationSpec = SheetDimTween,
            label = "sheetScrimAlpha",
        )
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = dim))
                // A tap on the scrim closes the sheet.
                .pointerInput(Unit) {
                    // Any completed tap reaching this Box's pointer handler calls onDismiss.
                    detectTapGestures(onTap = { onDismiss() })
                },
            contentAlignment = Alignment.TopStart,
            content = content,
        )
    }
}

/**
 * Draws a dashed rounded outline around its content with the title sitting in a notch on the top
 * edge and a centred description below it.
 */
@Composable
fun SettingsGroup(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val sheetColors = LocalSheetColors.current
    val dim = LocalSheetSliderDim.current
    // Group chrome (dashed outline, title tag, description) fades out while
    // a slider is being dragged and comes back on release.
    val chromeAlpha by animateFloatAsState(
        targetValue = if (dim.activeSlider != null) 0.0f else 1.0f,
        animationSpec = SheetDimTween,
        label = "groupDim",
    )
    // Light dash on dark pages, grey dash on light pages.
    val dashColor = if (sheetColors.pageBg.luminance() < 0.5f) {
        // The luminance test on pageBg picks the dash colour, so it adapts to any palette rather
        // than just the two defined here.
        Color.White.copy(alpha = 0.22f)
    } else {
        Color(0xFFC2C2C8)
    }
    // The 26 dp top padding leaves room for the title tag, which is shifted 11 dp up onto the
    // outline.
    Box(modifier = modifier.padding(start = 20.dp, top = 26.dp, end = 20.dp, bottom = 0.dp)) {
        // matchParentSize takes the size of the Column sibling without taking part in measuring
        // it, so the outline always wraps the content exactly.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { alpha = chromeAlpha }
                .drawBehind {
                    // Dashes are 7 dp on and 6 dp off with a 1 dp stroke and 16 dp corner radius,
                    // all converted to pixels at draw time.
                    drawRoundRect(
                        color = dashColor,
                        cornerRadius = CornerRadius(
                            x = 16.dp.toPx(),
                            y = 16.dp.toPx(),
                        ),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                intervals = floatArrayOf(7.dp.toPx(), 6.dp.toPx()),
                                phase = 0f,
                            ),
                        ),
                    )
                },
        )
        Column(modifier = Modifier.fillMaxWidth()) {
            // The pageBg fill behind the title paints over the dashes, cutting a gap in the
            // outline; it only looks right when pageBg matches the surface behind the sheet.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .offset(y = (-11).dp)
                    .graphicsLayer { alpha = chromeAlpha }
                    .background(sheetColors.pageBg)
                    .padding(horizontal = 10.dp, vertical = 2.dp),
            ) {
                Text(text = title, color = sheetColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(
                text = description,
                modifier = Modifier
                    .graphicsLayer { alpha = chromeAlpha }
                    .padding(start = 14.dp, top = 2.dp, end = 14.dp),
                color = sheetColors.textSecondary,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
            )
            // The group does not fade its content; each child fades only if it uses sheetDimFade
            // itself, which lets a dragged slider remain visible.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp, bottom = 4.dp),
                content = content,
            )
        }
    }
}

/**
 * Half-dp hairline inset 14 dp from the start to line up with row text.
 */
@Composable
fun SettingsDivider() {
    val colors = LocalSheetColors.current
    Box(
        modifier = Modifier
            .sheetDimFade()
            .padding(start = 14.dp)
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colors.divider),
    )
}

/**
 * The whole row is the tap target; clickable comes before padding, so the ripple and touch area
 * include the padding.
 */
@Composable
fun SettingActionRow(
    title: String,
    desc: String,
    onClick: () -> Unit,
) {
    val colors = LocalSheetColors.current
    Row(
        modifier = Modifier
            .sheetDimFade()
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = settingsRowPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = colors.textPrimary, fontSize = 15.sp)
            Text(
                text = desc,
                modifier = Modifier.padding(top = 2.dp),
                color = colors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        Icon(
            imageVector = Icons.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.arrowTint,
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * Only the Switch toggles; the row itself has no click handler.
 */
@Composable
fun SettingSwitchRow(
    title: String,
    desc: String,
    checked: Boolean,
    enabled: Boolean = true,
    onToggle: (Boolean) -> Unit,
) {
    val colors = LocalSheetColors.current
    // When disabled, the whole row drops to 45% alpha and onToggle becomes null, which
    // leaves the Switch shown but not interactive.
    Row(
        modifier = Modifier
            .sheetDimFade()
            .fillMaxWidth()
            .then(
                if (enabled) Modifier
                else Modifier.alpha(0.45f)
            )
            .padding(horizontal = settingsRowPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = colors.textPrimary, fontSize = 15.sp)
            Text(
                text = desc,
                modifier = Modifier.padding(top = 2.dp),
                color = colors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = if (enabled) onToggle else null,
        )
    }
}

/**
 * Rounded selectable chip; selected switches both background and text to the selected palette
 * colours.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SourceChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val colors = LocalSheetColors.current
    // clip comes before background and combinedClickable, so both the fill and the ripple follow
    // the 14 dp rounded shape; a null onLongClick leaves long presses unhandled.
    Box(
        modifier = modifier
            .sheetDimFade()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) colors.chipSelectedBg else colors.chipBg)
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) colors.chipSelectedText else colors.chipText,
            fontSize = 14.sp,
        )
    }
}

/**
 * Full-width row for chips with 10 dp default spacing and top alignment; chips that should share
 * the width equally must pass a weight through their own modifier.
 */
@Composable
fun ChipRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(10.dp),
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = settingsRowPadding, vertical = 12.dp),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.Top,
        content = content,
    )
}
