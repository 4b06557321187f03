/*
 * Suspending entry point that hands canvas layout loading to the layout repository.
 */
package com.talleto.launcher.canvas

import android.content.Context
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.LayoutRepository

internal suspend fun loadCanvasLayout(context: Context): CanvasLayout {
    return LayoutRepository.loadLayout(context)
}
