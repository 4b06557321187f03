/*
 * Serves as a no-argument callback that closes the search overlay by passing null as its id.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 关闭搜索浮层。 */
internal class SearchOverlayClose3(
    private val searchOverlayId: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke(): Unit {
        setSearchOverlayId(searchOverlayId, null)
    }
}
