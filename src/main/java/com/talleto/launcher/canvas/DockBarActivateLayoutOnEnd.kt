/*
 * Implements a no-argument callback that, whenever invoked, sets the passed dock layout flag to
 * true.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

class DockBarActivateLayoutOnEnd(
    private val dockLayoutActive: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
                                    dockLayoutActive.value = true
                                }
    }
