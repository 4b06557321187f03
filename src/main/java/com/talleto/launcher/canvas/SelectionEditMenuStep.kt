package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

// Clamps the edit menu nudge step to 1..200 dp
internal fun SelectionEditMenuStep(editMenuStepDp: MutableState<Float>) = { step: Float ->
    editMenuStepDp.value = step.coerceIn(1f, 200f)
}
