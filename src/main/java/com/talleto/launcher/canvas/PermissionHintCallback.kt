package com.talleto.launcher.canvas

private object PermissionHintCallback : (Boolean) -> Unit {
    /**
     * Discards the result; calling this has no side effects.
     */
    override fun invoke(it: Boolean) {
    }
}
