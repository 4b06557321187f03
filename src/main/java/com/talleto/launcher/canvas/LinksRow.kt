/*
 * Adds one lazy-list item per shown link and draws it as a LinkResultItem. A click hands the close
 * callback, context, widget and link to openLink. The class is itself a function of LazyListScope,
 * so an instance can be passed as list content.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.talleto.launcher.data.SearchShortcut
import com.talleto.launcher.data.WidgetData

/** 网址链接的横向一排 */
internal class LinksRow(
    private val shownLinks: List<SearchShortcut>,
    private val onClose: () -> Unit,
    private val context: Context,
    private val widget: WidgetData,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Each key joins url and title, so two links sharing both would give duplicate keys, which
        // lazy lists reject.
        scope.items(shownLinks, key = { it.url + it.title }) { link ->
            LinkResultItem(
                shortcut = link,
                onClick = {
                    openLink(onClose, context, widget, link)
                }
            )
        }
    }
}
