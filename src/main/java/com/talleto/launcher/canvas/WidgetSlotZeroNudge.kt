package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

/** 默认的挂件偏移：对任意挂件 id 都返回 [Offset.Zero]。 */
internal val WidgetSlotZeroNudge: (String) -> Offset = { Offset.Zero }
