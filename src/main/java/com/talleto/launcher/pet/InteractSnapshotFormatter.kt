/*
 * Formats grab reaction ids as a (String) -> CharSequence, with labels looked up in
 * GRAB_REACTION_LABELS.
 */
package com.talleto.launcher.pet

/** 拎起反应动作渲染为"中文动作名(id)"。 */
object InteractSnapshotFormatter : (String) -> CharSequence {
    override fun invoke(snap: String): CharSequence {
        val label = LlmBrain.GRAB_REACTION_LABELS[snap]
        return "$label($snap)"
    }
}
