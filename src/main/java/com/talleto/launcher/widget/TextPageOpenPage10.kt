/*
 * Zero-argument callback that always calls onOpenPage with 10.
 */
package com.talleto.launcher.widget

internal class TextPageOpenPage10(
    private val onOpenPage: (Int) -> Unit,
) : Function0<Unit> {
    override fun invoke() = onOpenPage(10)
}
