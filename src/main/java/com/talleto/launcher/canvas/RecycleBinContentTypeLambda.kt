/*
 * Adapts an entry-based contentType function to an index-based one that reads items[i], remembered
 * until contentType or items change.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talleto.launcher.data.RecycleBinEntry

@Composable
private fun RecycleBinContentTypeLambda(
    contentType: (RecycleBinEntry) -> Any?,
    items: List<RecycleBinEntry>,
) = remember(contentType, items) {
    { i: Int -> contentType(items[i]) }
}
