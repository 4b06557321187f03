/*
 * Finishes the companion setup guide. It reports completion and dismisses the guide, then closes
 * settings and leaves edit mode. If a return-to-desktop callback is set, it runs it, and it ends
 * by showing a long toast.
 */
package com.talleto.launcher.canvas

internal class XiaozhiGuideDoneAction(
    private val actions: LauncherActions,
    private val settingsOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val petController: com.talleto.launcher.pet.PetController,
    private val context: android.content.Context,
    private val editMode: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        actions.onOneTapFinished()
        actions.onDismissXiaozhiGuide()
        settingsOpen.value = false
        editMode.value = false
        // The callback is nullable, so when it is unset the safe call skips it and only the state
        // changes and the toast take effect.
        petController.onReturnToDesktop?.invoke()
        android.widget.Toast.makeText(
            context,
            "桌面伴侣已配置好，接下来可以体验你的桌面伴侣了",
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}
