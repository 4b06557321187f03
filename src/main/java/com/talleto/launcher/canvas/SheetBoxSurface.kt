/*
 * Shows the binding section as a white rounded card centred on the whole screen, inset 40dp on
 * each side. It passes the bind UI state, the sheet colours and the actions straight into
 * XiaozhiBindSection.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.talleto.launcher.ui.LocalSheetColors

@Composable
internal fun SheetBoxSurface(
    uiState: XiaozhiBindUi,
    actions: LauncherActions
) {
    // The sheet colours come from the composition local, so the section takes whatever palette an
    // enclosing provider sets.
    val sc = LocalSheetColors.current
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Tonal elevation is zero so the white colour is not tinted, while the 12dp shadow still
        // lifts the card.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp),
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp
        ) {
            XiaozhiBindSection(
                ui = uiState,
                colors = sc,
                actions = actions
            )
        }
    }
}
