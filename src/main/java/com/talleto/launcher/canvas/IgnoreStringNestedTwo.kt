/*
 * String callback that does nothing, leaving its argument entirely unused.
 */
package com.talleto.launcher.canvas

internal object IgnoreStringNestedTwo : (String) -> Unit {
    override fun invoke(it: String) {}
}
