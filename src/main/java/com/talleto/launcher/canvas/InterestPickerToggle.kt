/*
 * Binds one tag to a callback as a no-argument handler that passes that tag.
 */
package com.talleto.launcher.canvas

/** 切换兴趣标签 */
class InterestPickerToggle(
    private val onToggle: (String) -> Unit,
    private val tag: String,
) : () -> Unit {
    override fun invoke() = onToggle(tag)
}
