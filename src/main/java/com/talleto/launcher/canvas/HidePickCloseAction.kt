/*
 * Leaves hide-pick mode without writing a binding: clears the pick target, turns multi-select off,
 * empties the batch selection, then calls closeFolder with the shared folder state.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class HidePickCloseAction(
    private val hidePickForDelegate: MutableState<Pair<String, String>?>,
    private val multiSelectModeDelegate: MutableState<Boolean>,
    private val batchSelectedIdsDelegate: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val openFolderIdDelegate: MutableState<String?>,
    private val folderClosingDelegate: MutableState<Boolean>,
    private val folderAnimJobDelegate: MutableState<Job?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    /**
     * The state is cleared before closeFolder, in the same order as the tail of
     * HidePickBindAction, so cancelling and confirming end in the same state.
     */
    override fun invoke() {
        hidePickForDelegate.value = null; multiSelectModeDelegate.value = false; batchSelectedIdsDelegate.value = emptySet(); closeFolder(scope, openFolderIdDelegate, folderClosingDelegate, folderAnimJobDelegate, folderAnim)
    }
}
