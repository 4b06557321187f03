package com.talleto.launcher.dock

/**
 * Singleton no-argument callback with an empty body; calls change nothing.
 */
private object DockBarNoOpThird : () -> Unit {

    override fun invoke() {}
}
