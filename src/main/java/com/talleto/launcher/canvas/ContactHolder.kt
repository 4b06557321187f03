/*
 * Bundles the container, avatar and name views of one contact row.
 */
package com.talleto.launcher.canvas

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal class ContactHolder(
    val itemView: LinearLayout,
    val avatar: ImageView,
    val name: TextView,
)
