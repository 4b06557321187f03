/*
 * Draws a floating bottom bar while a hide pick is pending, showing a hint or the selected count,
 * a cancel button and a confirm button. Cancel clears the pick, the batch selection and
 * multi-select mode, closes any open folder and plays the folder collapse on the shared
 * Animatable. The folderClosing and folderAnimJob holders keep that collapse from overlapping
 * another folder animation. Confirm is handed the same caller-owned state holders, so both buttons
 * read and write one set of MutableState values.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Bottom bar for picking widgets to hide/show.
 * Shows a hint or the selected count plus 取消 / 确认 buttons.
 */
@Composable
internal fun BoxScope.HidePickBar(
    hidePickFor: MutableState<Pair<String, String>?>,
    batchSelectedIds: MutableState<Set<String>>,
    multiSelectMode: MutableState<Boolean>,
    scope: CoroutineScope,
    openFolderId: MutableState<String?>,
    folderClosing: MutableState<Boolean>,
    folderAnimJob: MutableState<Job?>,
    folderAnim: Animatable<Float, AnimationVector1D>,
    context: Context,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    view: View,
    viewport: MutableState<ViewportState>,
) {
    // When no pick is pending, nothing is emitted. Otherwise the pair is captured here and passed
    // to the confirm action, so that action uses the pick as it stood at this composition.
    val pick = hidePickFor.value ?: return
    // The bar sits centred 110 dp above the bottom edge of the enclosing Box, which is why this is
    // a BoxScope extension.
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 110.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xEE1C2230))
            .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(24.dp))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Counts the current selection.
        Text(
            text = if (batchSelectedIds.value.isEmpty()) "点选要隐藏/显示的组件" else "已选 ${batchSelectedIds.value.size} 个组件",
            color = Color.White,
            fontSize = 14.sp
        )
        Spacer(Modifier.width(16.dp))
        Text(
            "取消",
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .clickable {
                    // Clearing hidePickFor makes the next recomposition return early at the top,
                    // which removes the bar.
                    hidePickFor.value = null
                    batchSelectedIds.value = emptySet()
                    multiSelectMode.value = false
                    openFolderId.value = null
                    // Skips the animation while a close is already running, so repeated taps don't
                    // restart it.
                    if (!folderClosing.value) {
                        folderClosing.value = true
                        // Stops any folder animation still in flight, such as an opening one, so
                        // the close starts from the current value.
                        folderAnimJob.value?.cancel()
                        folderAnimJob.value = scope.launch {
                            // Animates the shared folder value down to 0 over 160 ms.
                            try { folderAnim.animateTo(0f, tween(160)) } finally {
                                // This runs on normal completion and on cancellation alike, so a
                                // cancelled close still resets folderClosing and lets the next
                                // close start.
                                folderClosing.value = false; folderAnimJob.value = null
                            }
                        }
                    }
                }
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 14.sp
        )
        Spacer(Modifier.width(8.dp))
        // Confirm gets the captured pick plus every state holder the cancel path touches, along
        // with context and view.
        Text(
            "确认",
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                // Binds the picked widgets as the hide targets of the pick's widget and trigger,
                // then resets the pick as 取消 does.
                .clickable(
                    onClick = HidePickBindAction(
                        context, pick, batchSelectedIds, widgets, dockBars, view, viewport, hidePickFor,
                        multiSelectMode, scope, openFolderId, folderClosing, folderAnimJob, folderAnim,
                    )
                )
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color(0xFF9DC1FF),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
