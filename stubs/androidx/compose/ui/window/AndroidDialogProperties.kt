// Stand-in for the Android-only DialogProperties(decorFitsSystemWindows = …) of androidx.compose.ui:
// a desktop dialog has no system window decor to fit, so the flag is taken and the defaults kept.
package androidx.compose.ui.window

@Suppress("UNUSED_PARAMETER")
fun DialogProperties(decorFitsSystemWindows: Boolean): DialogProperties = DialogProperties()
