/*
 * Imports a skin from a content Uri through SkinRepository. It then switches to the main
 * dispatcher so showSkinImportResult can show toasts and update skinsVersion there.
 */
package com.talleto.launcher

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.SkinRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importSkinFromUri(
    context: Context,
    uri: Uri,
    skinsVersion: MutableState<Int>,
) {
    val result = SkinRepository.importSkin(context, uri)
    withContext(Dispatchers.Main) {
        showSkinImportResult(result, context, skinsVersion)
    }
}
