/*
 * Key function that returns null for every item, whatever the item is.
 */
package com.talleto.launcher.widget

private object NullAppKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
