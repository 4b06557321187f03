/*
 * Shows the outcome of a skin import as a long toast.
 */
package com.talleto.launcher

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.SkinRepository

internal fun showSkinImportResult(
    result: SkinRepository.SkinImportResult,
    context: Context,
    skinsVersion: MutableState<Int>,
) {
    // On success the toast names the imported skin, or shows a blank name if there is none.
    // skinsVersion is incremented so anything reading that state sees a change.
    if (result.success) {
        Toast.makeText(
            context,
            "主题「${result.skin?.name.orEmpty()}」已导入，可在外观与壁纸→主题选择中应用",
            Toast.LENGTH_LONG
        ).show()
        skinsVersion.value = skinsVersion.value + 1
    } else {
        // On failure the toast shows the error, and the counter stays unchanged.
        Toast.makeText(context, "皮肤导入失败：${result.error}", Toast.LENGTH_LONG).show()
    }
}
