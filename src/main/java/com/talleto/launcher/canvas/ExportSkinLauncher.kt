package com.talleto.launcher.canvas

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.SkinRepository
import com.talleto.launcher.data.WallpaperSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportSkinLauncher(
    context: Context,
    uri: Uri,
    toast: String,
    canvasLayout: CanvasLayout,
    bgImagePath: String,
    bgMode: WallpaperSource,
    presetId: String,
) {
    // A null result means the export succeeded; otherwise the returned value is shown as the
    // failure reason.
    val err = SkinRepository.exportDesktopSkin(context, uri, toast, canvasLayout, bgImagePath, bgMode, presetId)
    // Toast must be shown on the main thread.
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            if (err == null) "桌面皮肤已导出（含布局与壁纸）" else "皮肤导出失败：$err",
            Toast.LENGTH_LONG,
        ).show()
    }
}
