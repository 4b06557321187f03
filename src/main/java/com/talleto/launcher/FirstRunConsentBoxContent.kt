/*
 * Draws the first-run consent card: calling an instance as a composable fills the available space,
 * centres a white rounded Surface in it, and passes the stored state and context to
 * FirstRunConsentSurfaceContent.
 */
package com.talleto.launcher

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talleto.launcher.ui.SheetColors

/** 全屏居中显示的同意书卡片 */
internal class FirstRunConsentBoxContent(
    private val colors: SheetColors,
    private val showExitConfirm: MutableState<Boolean>,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        val colors = this.colors
        val showExitConfirm = this.showExitConfirm
        val context = this.context
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The card spans the width minus 40 dp on each side, and its height follows its
            // content.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp, vertical = 0.dp),
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                shadowElevation = 12.dp
            ) {
                // showExitConfirm is passed as the same MutableState object, so changes made
                // inside the card also reach whoever created this instance.
                FirstRunConsentSurfaceContent(colors, showExitConfirm, context)
            }
        }
    }
}
