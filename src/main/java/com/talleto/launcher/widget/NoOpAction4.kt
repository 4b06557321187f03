/*
 * Function object with no parameters whose invocation does nothing and returns Unit.
 */
package com.talleto.launcher.widget

private object NoOpAction4 : () -> Unit {
    override fun invoke() = Unit
}
