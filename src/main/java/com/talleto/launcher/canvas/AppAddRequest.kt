package com.talleto.launcher.canvas

import com.talleto.launcher.data.PlacementPayload

/** app 添加请求：目标（可为 null）+ 待写入 payload。 */
internal data class AppAddRequest(
    val target: AddTarget?,
    val payload: PlacementPayload,
)
