/*
 * A do-nothing widget-image callback that ignores the file name, null included.
 */
package com.talleto.launcher

internal object OnWidgetImagePicked : (String?) -> Unit {
    override fun invoke(fileName: String?) = Unit
}
