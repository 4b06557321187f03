/*
 * Reports whether a marquee selection is active, meaning its rectangle state is non-null.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class MarqueeActiveCheck(
    private val marqueeState: MutableState<MarqueeRect?>,
) : Function0<Boolean> {

    override fun invoke(): Boolean = marqueeState.value != null
}
