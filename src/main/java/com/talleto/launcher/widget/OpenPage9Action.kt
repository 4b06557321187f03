/*
 * Zero-argument action that calls onOpenPage with page number 9.
 */
package com.talleto.launcher.widget

internal class OpenPage9Action(
    private val onOpenPage: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenPage(0x09)
    }
}
