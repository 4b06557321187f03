/*
 * Zero-argument action that calls onOpenPage with page number 8.
 */
package com.talleto.launcher.widget

internal class OpenPage8Action(
    private val onOpenPage: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenPage(0x08)
    }
}
