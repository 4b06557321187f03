package com.talleto.launcher.dock

/**
 * Stateless singleton no-argument callback; invoking it has no effect.
 */
private object DockBarNoOpSecond : () -> Unit {

    override fun invoke() {}
}
