/*
 * A suspend function object that ignores its scope argument and returns the packs IconPackProvider
 * lists for the held context.
 */
package com.talleto.launcher.canvas

import android.content.Context
import com.talleto.launcher.data.IconPackInfo
import com.talleto.launcher.data.IconPackProvider
import kotlinx.coroutines.CoroutineScope

internal class IconPackLister(
    private val context: Context,
) : suspend (CoroutineScope) -> List<IconPackInfo> {
    override suspend fun invoke(scope: CoroutineScope): List<IconPackInfo> =
        IconPackProvider.listPacks(context)
}
