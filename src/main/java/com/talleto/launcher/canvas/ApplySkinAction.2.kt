/*
 * Binds one skin to a callback, giving a no-argument function that applies that skin.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.SkinInfo

internal class ApplySkinAction(
    private val onApplySkinFile: (SkinInfo) -> Unit,
    private val skin: SkinInfo
) : () -> Unit {

    override fun invoke() { onApplySkinFile(skin) }
}
