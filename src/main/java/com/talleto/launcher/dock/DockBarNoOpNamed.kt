package com.talleto.launcher.dock

/**
 * Singleton callback taking a String and an Int; both are ignored.
 */
private object DockBarNoOpNamed : (String, Int) -> Unit {

    override fun invoke(p1: String, p2: Int) {}
}
