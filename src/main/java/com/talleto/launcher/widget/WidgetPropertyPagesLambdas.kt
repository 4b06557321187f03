/*
 * Stores a composable with a ColumnScope receiver whose body is empty, so calling it emits no UI.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val widgetPropertyPagesLambda1: @Composable ColumnScope.() -> Unit = {}
