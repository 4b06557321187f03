/*
 * Renders the browser picker as a composable. While the browser list is empty it shows a status
 * text chosen by the loaded flag; otherwise it shows one clickable row per browser, with an icon
 * tile and a label. Each row's click is a BrowserPickClick, which sends a copy of the widget with
 * that browser's package through onUpdate and then closes the picker by setting
 * showBrowserPickerState to false. All inputs are MutableState holders read during composition, so
 * a new browser list, loaded flag or icon map makes the list recompose.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.BrowserListProvider
import com.talleto.launcher.data.WidgetData

/**
 * Reading .value here, inside the caller's composition, is what subscribes the list to changes;
 * readBrowsersLoaded and readPickerIcons work the same way.
 */
private fun readBrowsers(
    browsersState: MutableState<List<BrowserListProvider.BrowserInfo>>,
): List<BrowserListProvider.BrowserInfo> = browsersState.value

private fun readBrowsersLoaded(
    browsersLoadedState: MutableState<Boolean>,
): Boolean = browsersLoadedState.value

/**
 * Holds the widget snapshot from composition time, so the update is always a copy of that snapshot
 * with only browserPkg replaced.
 */
private class BrowserPickClick(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val b: BrowserListProvider.BrowserInfo,
    private val showBrowserPickerState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The chip row reads browserPkg, so the pick shows there and 系统默认 clears it.
        onUpdate(
            widget.copy(
                browserPkg = b.packageName,
            ),
        )
        // The picker is closed only after onUpdate returns, so if onUpdate throws, the picker
        // stays open.
        showBrowserPickerState.value = false
    }
}

private fun readPickerIcons(
    pickerIconsState: MutableState<Map<String, ImageBitmap>>,
): Map<String, ImageBitmap> = pickerIconsState.value

internal class BrowserListContent(
    private val browsersState: MutableState<List<BrowserListProvider.BrowserInfo>>,
    private val browsersLoadedState: MutableState<Boolean>,
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val showBrowserPickerState: MutableState<Boolean>,
    private val pickerIconsState: MutableState<Map<String, ImageBitmap>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An empty list alone is ambiguous. The loaded flag tells "still loading" (second message)
        // apart from "loaded but nothing found" (first message).
        if (readBrowsers(browsersState).isEmpty()) {
            Text(
                text = if (readBrowsersLoaded(browsersLoadedState)) "未检测到已安装的浏览器" else "正在读取浏览器列表…",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 14.sp,
            )
        } else {
            Column(
                verticalArrangement = Arrangement.Top,
            ) {
                for (b in readBrowsers(browsersState)) {
                    // Keyed on every captured value, so the handler survives recomposition but is
                    // rebuilt when, for example, a new widget arrives, which keeps a click from
                    // writing a stale copy.
                    val onClick = remember(
                        onUpdate,
                        widget,
                        b,
                        showBrowserPickerState,
                    ) {
                        BrowserPickClick(
                            onUpdate = onUpdate,
                            widget = widget,
                            b = b,
                            showBrowserPickerState = showBrowserPickerState,
                        )
                    }
                    // Clipping before clickable bounds the ripple to the 12dp rounded shape.
                    // Padding after clickable puts the padded area inside the touch target.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(onClick = onClick)
                            .padding(horizontal = 4.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The 34dp tile with a faint background is drawn even without an icon. A
                        // 26dp icon centered in it leaves 4dp on each side.
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .background(Color.White.copy(alpha = 0.10f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Icons are looked up by package name in a separate map. A browser
                            // with no entry yet just shows the empty tile until the map updates.
                            readPickerIcons(pickerIconsState)[b.packageName]?.let { bmp ->
                                Image(bitmap = bmp, contentDescription = null, modifier = Modifier.size(26.dp), contentScale = ContentScale.Fit)
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        // Kept to one line with an ellipsis, so a long browser name cannot wrap
                        // and make one row taller than the rest.
                        Text(
                            text = b.label,
                            color = Color.White,
                            fontSize = 15.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier,
                        )
                    }
                }
            }
        }
    }
}
