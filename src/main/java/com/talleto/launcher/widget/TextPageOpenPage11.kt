/*
 * Zero-argument callback that always calls onOpenPage with 11.
 */
package com.talleto.launcher.widget

internal class TextPageOpenPage11(
    private val onOpenPage: (Int) -> Unit,
) : Function0<Unit> {
    override fun invoke() = onOpenPage(11)
}
