/*
 * Orders notifications newest first by comparing postedAt with the arguments swapped.
 */
package com.talleto.launcher.notify

class PostedAtDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as NotifyMessage).postedAt, (a as NotifyMessage).postedAt)
    }
}
