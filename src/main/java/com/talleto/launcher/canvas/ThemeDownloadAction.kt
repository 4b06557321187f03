/*
 * Downloads and installs one online theme, using the theme's name in a shared set to block repeat
 * taps. invoke adds the name, installs from the package URL on the IO dispatcher, and then
 * switches to Main. There it removes the name again. On success it refreshes the skin list,
 * applies the installed skin and shows a toast; otherwise it shows a toast with the error.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.OnlineThemeRepository
import com.talleto.launcher.data.SkinInfo
import com.talleto.launcher.data.SkinRepository
import com.talleto.launcher.data.installSkinFromUrl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 下载主题包，后台 IO 线程安装 + 主线程刷新皮肤列表 + Toast */
class ThemeDownloadAction(
    private val theme: OnlineThemeRepository.OnlineTheme,
    private val scope: CoroutineScope,
    private val downloading: MutableState<Set<String>>,
    private val context: Context,
    private val onSkinListChanged: () -> Unit,
    private val onApplySkinFile: (SkinInfo) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // The theme name is the in-flight key, so a second tap during a download does nothing.
        if (theme.name in downloading.value) return
        // A new set is assigned instead of mutating the old one, so the state holder sees a
        // changed value.
        downloading.value = downloading.value + theme.name

        scope.launch(Dispatchers.IO) {
            val result = SkinRepository.installSkinFromUrl(context, theme.packageUrl)
            // The state writes, the callbacks and the Toast all run on the main thread.
            withContext(Dispatchers.Main) {
                // The name is removed before the result is inspected, which frees the slot on both
                // success and failure.
                downloading.value = downloading.value - theme.name
                // A null skin is treated as failure and falls through to the error toast.
                result.skin
                    ?.let { skin: SkinInfo ->
                        onSkinListChanged()
                        // 安装成功后直接应用
                        onApplySkinFile(skin)
                        Toast.makeText(
                            context,
                            "主题「${skin.name}」已安装并应用",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    ?: Toast.makeText(
                        context,
                        "主题安装失败：${result.error}",
                        Toast.LENGTH_LONG,
                    ).show()
            }
        }
    }
}
