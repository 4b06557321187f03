/*
 * Binds one recent-app cell in the drawer, wiring click and long-press to the supplied callbacks.
 * The icon comes from the provider's cache when present. Otherwise a rounded placeholder shows
 * while the icon is fetched on a background executor, and the result is applied on the main
 * handler.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap

import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider

/** Pre-built recent app cell that binds an [AppInfo] to its icon and label views. */
internal class DrawerRecentCell(
    val container: LinearLayout,
    private val icon: ImageView,
    private val label: TextView,
    private val m: DrawerMetrics,
    private val ctx: Context,
    private val onPickApp: (AppInfo) -> Unit,
    private val onLongPress: (AppInfo, View) -> Unit,
) {
    fun bind(app: AppInfo) {
        label.text = app.label
        container.setOnClickListener { onPickApp(app) }
        container.setOnLongClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onLongPress(app, v)
            // Returning true consumes the long press, so no click follows it.
            true
        }
        val cached: ImageBitmap? = AppListProvider.peekIcon(app.packageName, m.iconPx)
        if (cached != null) {
            // Clearing the tag makes any earlier pending load for this reused view fail its tag
            // check, so it cannot overwrite the cached icon.
            icon.tag = null
            icon.background = null
            icon.setImageBitmap(cached.asAndroidBitmap())
        } else {
            icon.setImageDrawable(null)
            icon.background = placeholder()
            // The tag marks which app the pending icon load belongs to, so stale results are dropped.
            icon.tag = app.packageName
            drawerIconExecutor.value.execute {
                // This fetch runs off the main thread, and only the posted block below touches
                // views.
                val bmp = AppListProvider.getIcon(ctx, app.packageName, m.iconPx)
                drawerMainHandler.value.post {
                    if (icon.tag != app.packageName) return@post
                    // A null bitmap leaves the placeholder showing.
                    if (bmp != null) {
                        icon.background = null
                        icon.setImageBitmap(bmp.asAndroidBitmap())
                    }
                }
            }
        }
    }

    private fun placeholder(): GradientDrawable = GradientDrawable().apply {
        setColor(Color.parseColor("#2A2F38"))
        cornerRadius = m.cornerPx
    }
}
