/*
 * Toggles one id in the batch selection, then clears the single child selection and the alignment
 * guides.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class BatchSelectToggleHandler(
    private val batchSelectedIdsState: MutableState<Set<String>>,
    private val selectedChildIdState: MutableState<String?>,
    private val guidesState: MutableState<List<AlignGuide>>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // With a batch of {a, b}, passing b leaves {a} and passing c gives {a, b, c}.
        setBatchSelectedIds(
            batchSelectedIdsState,
            if (getBatchSelectedIds(batchSelectedIdsState).contains(id))
                getBatchSelectedIds(batchSelectedIdsState) - id else getBatchSelectedIds(batchSelectedIdsState) + id
        )
        setSelectedChildId(selectedChildIdState, null)
        setGuides(guidesState, emptyList())
    }
}
