/*
 * Records the Xiaozhi bound state by calling XiaozhiConfigMarker.mark.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.pet.XiaozhiConfigMarker

internal fun markXiaozhiBound(context: Context) {
    XiaozhiConfigMarker.mark(context)
}
