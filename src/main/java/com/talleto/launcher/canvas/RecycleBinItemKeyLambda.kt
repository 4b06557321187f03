/*
 * Turns an entry key function into an index-based one over items, remembered until key or items
 * change.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talleto.launcher.data.RecycleBinEntry

@Composable
private fun RecycleBinItemKeyLambda(
    key: (RecycleBinEntry) -> Any?,
    items: List<RecycleBinEntry>,
) = remember(key, items) {
    { i: Int -> key(items[i]) }
}
