package com.talleto.launcher.canvas

import android.widget.ImageView
import android.widget.LinearLayout

/** 气泡三按钮容器。 */
internal class ActionHolder(
    val itemView: LinearLayout,
    val inner: LinearLayout,
    val btnCall: ImageView,
    val btnSms: ImageView,
    val btnFav: ImageView,
)
