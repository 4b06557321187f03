package com.talleto.launcher.canvas

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.SkinRepository
import com.talleto.launcher.data.WallpaperSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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

/**
 * Asks where to save the desktop as a skin (CreateDocument). The suggested name is kept as the
 * skin's name for when the chosen document's own name cannot be read.
 */
internal fun launchExportSkin(
    exportSkinLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportSkinFallbackName: MutableState<String?>,
) {
    val name = "我的桌面-" + SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date())
    exportSkinFallbackName.value = name
    exportSkinLauncher.launch(name + SkinRepository.SKIN_EXT)
}
