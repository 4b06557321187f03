package com.talleto.launcher.canvas

import android.widget.TextView

/** 持有标题项的文本视图。 */
internal class HeaderHolder(val text: TextView)
