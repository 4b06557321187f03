/*
 * Formats action ids for display; an instance plugs in wherever a (String) -> CharSequence lambda
 * fits.
 */
package com.talleto.launcher.pet

/** 动作行格式化：标签优先取 [meta]，其次 ACTION_LABELS，最后退回 action id；有描述时附上描述，末尾带 (id)。 */
class ActionLabelFormatter(private val meta: Map<String, ActionCap>) : (String) -> CharSequence {
    override fun invoke(act: String): CharSequence {
        val m = meta[act]
        val human = m?.label?.takeIf { it.isNotBlank() }
            ?: LlmBrain.ACTION_LABELS[act]
            ?: act
        // Meta label "Jump", blank desc, id "jump" gives "Jump(jump)".
        return if (m != null && m.desc.isNotBlank()) "$human（${m.desc}）($act)" else "$human($act)"
    }
}
