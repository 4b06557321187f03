package com.talleto.launcher.dock

/**
 * Singleton callback taking two Strings; it ignores both and does nothing.
 */
private object DockBarNoOpPair : (String, String) -> Unit {

    override fun invoke(p1: String, p2: String) {}
}
