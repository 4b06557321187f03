/*
 * Function object taking one String that ignores it and returns Unit.
 */
package com.talleto.launcher.widget

private object NoOpStringAction2 : (String) -> Unit {
    override fun invoke(p1: String) = Unit
}
