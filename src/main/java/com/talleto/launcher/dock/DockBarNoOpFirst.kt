package com.talleto.launcher.dock

/**
 * Stateless singleton no-argument callback whose invoke does nothing.
 */
private object DockBarNoOpFirst : () -> Unit {

    override fun invoke() {}
}
