/*
 * Key function that returns null for every item it is given.
 */
package com.talleto.launcher.canvas

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
