package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

// 空点击处理：只吞掉点击，不做任何事
internal val ignoreTap: (Offset) -> Unit = {}
