/*
 * A do-nothing contact-pick callback that ignores every PlacementPayload.
 */
package com.talleto.launcher

import com.talleto.launcher.data.PlacementPayload

internal object OnContactPicked : (PlacementPayload) -> Unit {
    override fun invoke(payload: PlacementPayload) = Unit
}
