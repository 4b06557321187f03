/*
 * Shows the first-run guide overlay and a one-tap setup question dialog over the launcher canvas,
 * and moves the guide forward. The composable only reads shared Compose state handed in by the
 * caller. The caller calls advanceGuide separately, with its current edit-mode, settings and
 * sheet-page values, to write the next step into that same guideStep, which the overlay then
 * redraws from.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage

import kotlinx.coroutines.CoroutineScope

/**
 * 首启引导覆盖层 + 桌面宠物 / 小智 AI 一键配置询问弹窗。
 *
 * 引导覆盖层只在 guideStep >= 0 时显示；询问弹窗在 oneTapAsk != 0 时显示
 * （0 = 不弹，1 = 配置桌面宠物和小智AI，其他 = 开启桌面宠物啦）。
 */
internal class GuideAndOneTapAskContent(
    private val guideStep: MutableState<Int>,
    private val guideTargets: SnapshotStateMap<Int, Rect>,
    private val settingsOpen: MutableState<Boolean>,
    private val oneTapAsk: Int,
    private val guideSheetPage: MutableState<Int?>,
    private val viewport: MutableState<ViewportState>,
    private val view: View,
    private val widgets: MutableState<List<WidgetData>>,
    private val notifications: Map<String, List<NotifyMessage>>,
    private val scope: CoroutineScope,
    private val guideDoneAt: MutableState<Long>,
    private val context: Context,
    private val actions: LauncherActions,
) {
    /**
     * The overlay and the dialog are gated separately, so both can be on screen at once.
     */
    @Composable operator fun invoke(boxScope: BoxScope) {
        if (guideStep.value >= 0) {
            // The blockers and the skip handler are rebuilt from current state on each
            // composition; GuideFinish receives the same guideStep and guideTargets the overlay
            // reads.
            FirstRunGuideOverlay(
                step = guideStep.value,
                targets = guideTargets,
                sheetOpen = settingsOpen.value,
                sheetPage = guideSheetPage.value,
                blankBlockers = GuideTargetRects(viewport, view, widgets, notifications),
                onSkip = GuideFinish(guideStep, guideTargets, scope, guideDoneAt, context)
            )
        }
        // oneTapAsk is a plain constructor value, not state, so it cannot change within this
        // instance. 1 selects the pet-and-assistant wording, and any other nonzero value selects
        // the pet-just-enabled wording.
        if (oneTapAsk != 0) {
            AlertDialog(
                onDismissRequest = GuideOneTapDismiss,
                confirmButton = { GuideOneTapConfirmButton(actions)() },
                dismissButton = { GuideOneTapCancelButton(actions)() },
                title = { GuideOneTapTitle(oneTapAsk)() },
                text = { GuideOneTapText(oneTapAsk)() }
            )
        }
    }
}

/**
 * Moves the first-run guide on when the user has done its step: 0 edit mode entered, 1 settings
 * opened, 2 the appearance page (1) opened, 3 the online themes page (7) opened, which ends it.
 */
internal fun advanceGuide(guideStep: MutableState<Int>, editMode: Boolean, settingsOpen: Boolean, sheetPage: Int?, finish: () -> Unit) {
    // Values below 0 or above 3 match no branch and change nothing. Example: at step 0 with
    // settings already open, the step jumps straight to 2.
    when (guideStep.value) {
        0 -> if (editMode || settingsOpen) guideStep.value = if (settingsOpen) 2 else 1
        1 -> if (settingsOpen) guideStep.value = 2
        2 -> if (settingsOpen && sheetPage == 1) guideStep.value = 3
        // Step 3 does not write guideStep here; ending the guide is left to finish.
        3 -> if (settingsOpen && sheetPage == 7) finish()
    }
}
