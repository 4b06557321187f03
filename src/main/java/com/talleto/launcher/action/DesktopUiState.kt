/*
 * Holds one process-wide home-idle flag; @Volatile makes writes visible across threads.
 */
package com.talleto.launcher.action

object DesktopUiState {
    @Volatile
    var homeIdle: Boolean = false
}
