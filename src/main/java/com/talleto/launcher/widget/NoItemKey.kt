/*
 * A key function that returns null for any item, giving no key.
 */
package com.talleto.launcher.widget

private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
