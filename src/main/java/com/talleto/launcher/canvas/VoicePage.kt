/*
 * Closed set of voice screens; member detail carries a dev string.
 */
package com.talleto.launcher.canvas

sealed class VoicePage {
    object Main : VoicePage()
    object Profile : VoicePage()
    object Members : VoicePage()
    data class MemberDetail(val dev: String) : VoicePage()
}
