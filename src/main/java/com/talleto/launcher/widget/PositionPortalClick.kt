/*
 * Forwards each click to onSetPortalTarget with nothing added.
 */
package com.talleto.launcher.widget

class PositionPortalClick(private val onSetPortalTarget: () -> Unit) : () -> Unit {
    override fun invoke() = onSetPortalTarget()
}
