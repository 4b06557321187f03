/*
 * No-argument callback that always calls onOpenPage with page index 7.
 */
package com.talleto.launcher.widget

internal class AppearanceOpenPage7(private val onOpenPage: (Int) -> Unit) : () -> Unit {
    override fun invoke() { onOpenPage(7) }
}
