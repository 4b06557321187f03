package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// 拦截点击，避免传到下层
internal val consumeTaps: suspend PointerInputScope.() -> Unit = { detectTapGestures(onTap = ignoreTap) }
