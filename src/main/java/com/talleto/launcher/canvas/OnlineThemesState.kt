/*
 * Three-way state for fetching online themes: still loading, a ready theme list, or an error
 * message.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.OnlineThemeRepository

sealed interface OnlineThemesState {
    object Loading : OnlineThemesState
    data class Ready(val themes: List<OnlineThemeRepository.OnlineTheme>) : OnlineThemesState
    data class Error(val message: String) : OnlineThemesState
}
