/*
 * Shows a full-screen transparent layer with a small card near the top that controls the
 * STREAM_MUSIC volume. The current level is read once from AudioManager into Compose state when
 * the panel is first composed. The minus button, slider and plus button each update that state and
 * then write it to the stream, so the title and the system volume stay in step. Volume changed
 * elsewhere is not re-read while the panel is shown, and a click on the backdrop calls onDismiss.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 桌面锚定的统一音量面板。
 * 不接 stream 切换/静音/振动——只调节 STREAM_MUSIC。
 *
 * 设计：
 * - 顶部居中小卡，半透明深色背景，14dp 圆角
 * - 标题"音量 N / M"
 * - Slider 拖动 + − + 微调按钮
 */
@Composable
fun VolumePanelOverlay(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The AudioManager is fetched once and remembered, so recompositions reuse the same instance.
    val am = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Clamped to at least 1 so the slider range 0..max is never empty; for example, a reported
    // maximum of 0 becomes the range 0f..1f.
    val max = remember { am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1) }
    // 立即读取一次当前音量
    var level by remember { mutableStateOf(readVolumeLevel(am)) }

    // The Box fills its parent, and any click it receives calls onDismiss.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .clickable(onClick = onDismiss)
    ) {
        // The outer padding is applied before clip and background, so the rounded dark fill covers
        // only the card and starts 96dp from the top.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 96.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xF214171C))
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Text(
                text = "音量 $level / $max",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Text(
                    text = "−",
                    color = Color.White,
                    fontSize = 20.sp,
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.12f))
                        .clickable {
                            // Floors the level at 0, and the clamped value is the one written, so
                            // the stream never receives a negative level.
                            level = (level - 1).coerceAtLeast(0)
                            // Flags 0 sets the volume without the system volume UI, leaving this
                            // card as the only visible feedback.
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
                        }
                        .padding(start = 11.dp, top = 1.dp)
                )
                // onValueChange truncates toward zero, so dragging to 7.8 sets level 7; every
                // change during a drag writes to the stream.
                Slider(
                    value = level.toFloat(),
                    onValueChange = { v ->
                        level = v.toInt()
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
                    },
                    valueRange = 0f..max.toFloat(),
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp)
                )
                androidx.compose.material3.Text(
                    text = "+",
                    color = Color.White,
                    fontSize = 18.sp,
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.12f))
                        .clickable {
                            // Caps the level at max, the clamped stream maximum, so tapping plus
                            // at the top does nothing further.
                            level = (level + 1).coerceAtMost(max)
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
                        }
                        .padding(start = 10.dp, top = 1.dp)
                )
            }
        }
    }
}

/**
 * Any throwable from getStreamVolume yields 0, so the panel still opens, showing level 0.
 */
private fun readVolumeLevel(am: AudioManager): Int =
    try { am.getStreamVolume(AudioManager.STREAM_MUSIC) } catch (_: Throwable) { 0 }
