/*
 * Holds the pet's current pose as separate Compose snapshot states, so a composable that reads a
 * field recomposes when that field is assigned.
 */
package com.talleto.launcher.pet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/** 宠物当前姿态；各字段均为 Compose 快照状态，读写可被观察。 */
class PetPose {
    var alpha by mutableStateOf(0f)

    var bigX by mutableStateOf(0.72f)

    var wx by mutableStateOf(0f)
    var wy by mutableStateOf(0f)

    var sizeT by mutableStateOf(1f)

    /**
     * Starts as Offset.Unspecified, so it carries no position until something assigns it.
     */
    var feetScreen by mutableStateOf(Offset.Unspecified)

    var currentH by mutableStateOf(0f)

    /** 形象宽高比（w/h）。 */
    var imgAspect by mutableStateOf(0f)

    var facing by mutableStateOf(1f)

    var hairPhase by mutableStateOf(0f)

    var lean by mutableStateOf(0f)

    var breathe by mutableStateOf(0f)

    var grabbed by mutableStateOf(false)

    var zzz by mutableStateOf(0f)

    var anchor by mutableStateOf(PetAnchor.FEET)

    var frameTopK by mutableStateOf(0f)

    var faceFlip by mutableStateOf(1f)
}
