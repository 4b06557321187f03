/*
 * Sets the passed dock layout flag to true each time this no-argument callback is invoked.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

class DockBarActivateLayoutOnStart(
    private val dockLayoutActive: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
                                    dockLayoutActive.value = true
                                }
    }
