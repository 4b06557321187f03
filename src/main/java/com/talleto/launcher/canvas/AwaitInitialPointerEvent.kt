/*
 * Waits for the next pointer event in the Initial pass, which runs before the Main pass.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitInitialPointerEvent(): PointerEvent =
    awaitPointerEvent(PointerEventPass.Initial)
