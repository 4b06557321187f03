/*
 * Shows a full-screen first-run consent page that switches between two agreement texts and ends in
 * one of two ways: it calls onAgree, or it shows a confirmation dialog and then finishes the
 * activity. The screen keeps two pieces of remembered state. One is the selected tab index, which
 * picks between userAgreementSections and privacyPolicySections. The other is a flag that shows
 * the exit dialog. Agreeing only invokes the callback, so the caller decides what follows.
 * ConsentButton draws both bottom actions using the theme colours from LocalSheetColors.
 */
package com.talleto.launcher

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun FirstRunConsentScreen(onAgree: () -> Unit) {
    val colors = LocalSheetColors.current
    val context = LocalContext.current
    // Tab 0 means the user agreement and 1 the privacy policy. remember keeps the value across
    // recompositions, but not across a configuration change.
    var tab by remember { mutableStateOf(0) }
    var showExitConfirm by remember { mutableStateOf(false) }

    // The safeDrawing insets keep the text clear of the status bar, display cutouts and the
    // navigation bar.
    Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(horizontal = 22.dp)) {
        Spacer(Modifier.height(30.dp))
        Text("欢迎使用无疆桌面", color = colors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("在使用前，请阅读并同意以下协议", color = colors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(16.dp))

        // 顶部 Tab（用户协议 / 隐私政策切换）
        Row(verticalAlignment = Alignment.Top) {
            // The list index doubles as the tab value, so this order must match the choice made
            // when the sections are picked below.
            listOf("用户协议", "隐私政策").forEachIndexed { i, t ->
                val selected = tab == i
                Column(
                    Modifier.clickable { tab = i }.padding(horizontal = 4.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        t,
                        color = if (selected) colors.accent else colors.textSecondary,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                    Spacer(Modifier.height(4.dp))
                    // The underline is always laid out and is only transparent when unselected, so
                    // switching tabs does not shift the layout.
                    Box(
                        Modifier.width(28.dp).height(3.dp).background(
                            if (selected) colors.accent else Color.Transparent,
                            RoundedCornerShape(2.dp)
                        )
                    )
                }
                // With two labels, this adds a single gap between them.
                if (i == 0) Spacer(Modifier.width(18.dp))
            }
        }
        Spacer(Modifier.height(10.dp))

        // weight(1f) gives the scrolling body all the height left after the header and buttons,
        // which keeps the buttons pinned at the bottom. Both tabs share one scroll state, so the
        // offset carries over when switching tabs.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            val sections = if (tab == 0) userAgreementSections else privacyPolicySections
            // Each section destructures into a heading and body; the spacer appears only between
            // sections, not before the first.
            sections.forEachIndexed { i, (head, body) ->
                if (i > 0) Spacer(Modifier.height(18.dp))
                Text(head, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(body, color = colors.textSecondary, fontSize = 13.sp, lineHeight = 21.sp)
            }
            Spacer(Modifier.height(24.dp))
        }

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Declining only opens the confirmation dialog; it never exits directly.
            ConsentButton("不同意并退出", false, Modifier.weight(1f)) { showExitConfirm = true }
            ConsentButton("同意并进入桌面", true, Modifier.weight(1f), onAgree)
        }
        Spacer(Modifier.height(10.dp))
    }

    // 不同意 → 二次确认
    if (showExitConfirm) {
        // Dismissing the dialog and "continue reading" both just clear the flag. Only the exit
        // button calls finishAffinity, and it does nothing if the context is not an Activity.
        AlertDialog(
            onDismissRequest = { showExitConfirm = false },
            title = { Text("提示") },
            text = { Text("您需要阅读并同意《用户协议》及《隐私政策》才能使用本应用。") },
            confirmButton = { Button(onClick = { showExitConfirm = false }) { Text("继续阅读") } },
            dismissButton = { TextButton(onClick = { (context as? Activity)?.finishAffinity() }) { Text("退出应用") } }
        )
    }
}

@Composable
fun ConsentButton(text: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = LocalSheetColors.current
    // The caller's modifier comes first so its weight applies. Clipping before background and
    // clickable rounds both the fill and the touch ripple.
    Box(
        modifier.height(48.dp).clip(RoundedCornerShape(13.dp))
            .background(if (primary) colors.accent else colors.subtleBg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // A primary button pairs onAccent text with the accent fill; others use textPrimary on
        // subtleBg.
        Text(
            text,
            color = if (primary) colors.onAccent else colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
