/*
 * A no-op that takes a placement callback and never calls it.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.PlacementPayload

internal val PlacementCallbackIgnore: (((PlacementPayload) -> Unit) -> Unit) =
    { _ -> }
