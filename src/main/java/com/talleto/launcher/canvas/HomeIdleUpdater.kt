/*
 * Builds a suspend block that copies the given home-idle flag into the shared DesktopUiState.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.action.DesktopUiState
import kotlinx.coroutines.CoroutineScope

internal fun HomeIdleUpdater(homeIdle: Boolean): suspend CoroutineScope.() -> Unit = {
    DesktopUiState.homeIdle = homeIdle
}
