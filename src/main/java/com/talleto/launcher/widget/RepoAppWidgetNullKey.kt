package com.talleto.launcher.widget

// Default content type: every item shares the same (null) type.
internal object RepoAppWidgetNullKey : (Any?) -> Nothing? {
    /**
     * Since every type matches, any tile may reuse another tile's slot.
     */
    override fun invoke(item: Any?) = null
}
