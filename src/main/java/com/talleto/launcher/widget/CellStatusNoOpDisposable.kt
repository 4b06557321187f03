/*
 * Gives a disposable effect a result whose dispose does nothing.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.DisposableEffectResult

internal class CellStatusNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
