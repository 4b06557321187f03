/*
 * On disposal, clears the shared active slider only if it is still this one, so another slider's
 * claim survives.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.DisposableEffectResult
import com.talleto.launcher.ui.SheetSliderDimState

class SliderRowOnDispose(private val dim: SheetSliderDimState, private val sliderId: Any?) : DisposableEffectResult {
    override fun dispose() { if (dim.activeSlider == sliderId) dim.activeSlider = null }
}
