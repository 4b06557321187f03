/*
 * Returns the recycle bin entries that LayoutRepository loads for the given context, unchanged.
 */
package com.talleto.launcher.canvas

import android.content.Context
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.RecycleBinEntry
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadRecycleBin(context: Context): List<RecycleBinEntry> = LayoutRepository.loadRecycleBin(context)
