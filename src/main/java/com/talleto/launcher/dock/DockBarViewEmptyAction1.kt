package com.talleto.launcher.dock

/**
 * View-side empty action; it has no side effects when invoked.
 */
private object DockBarViewEmptyAction1 : () -> Unit {
    override fun invoke() {}
}
