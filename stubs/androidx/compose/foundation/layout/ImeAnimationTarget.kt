// Stand-in for WindowInsets.imeAnimationTarget, which only Android's foundation-layout has: the
// insets the soft keyboard is animating to. The desktop host has no soft keyboard, so it hands on
// to WindowInsets.ime (no inset).
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable

@ExperimentalLayoutApi
val WindowInsets.Companion.imeAnimationTarget: WindowInsets
    @Composable get() = ime
