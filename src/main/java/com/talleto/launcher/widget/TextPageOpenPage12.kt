/*
 * Zero-argument callback that always calls onOpenPage with 12.
 */
package com.talleto.launcher.widget

internal class TextPageOpenPage12(
    private val onOpenPage: (Int) -> Unit,
) : Function0<Unit> {
    override fun invoke() = onOpenPage(12)
}
