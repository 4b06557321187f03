package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Offset

/** arc 信封飞行：从 [start] 飞到 [end]，[t0] 起、时长 [durMs]；[onLand] 为落地回调。 */
class EnvelopeFlight(val outbound: Boolean, val start: Offset, val end: Offset, val t0: Long, val durMs: Long, val onLand: (() -> Unit)? = null)
