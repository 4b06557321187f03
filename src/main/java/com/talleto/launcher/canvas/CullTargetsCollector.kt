/*
 * Writes each emitted cull-target result into the shared mutable state, replacing the previous
 * one.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class CullTargetsCollector(
    private val cullTargets: MutableState<CullTargets?>
) : FlowCollector<CullTargets> {
    override suspend fun emit(value: CullTargets) { cullTargets.value = value }
}
