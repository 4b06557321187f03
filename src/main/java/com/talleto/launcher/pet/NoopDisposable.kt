/*
 * Disposal result for effects that register nothing and so have nothing to undo.
 */
package com.talleto.launcher.pet

import androidx.compose.runtime.DisposableEffectResult

internal class NoopDisposable : DisposableEffectResult {
    override fun dispose() {} // 无需清理
}
