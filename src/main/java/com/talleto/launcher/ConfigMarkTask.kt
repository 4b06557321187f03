/*
 * Callable wrapper that runs XiaozhiConfigMarker.mark once per invocation with the held context.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.pet.XiaozhiConfigMarker

internal class ConfigMarkTask(private val context: Context) {
    operator fun invoke() {
        XiaozhiConfigMarker.mark(context)
    }
}
