/*
 * Adds two optional overlays to the launcher: the Xiaozhi activation guide sheet and a dialog for
 * the names the AI and the user call each other. Each overlay shows only while its UI object is
 * non-null, so callers show or hide it by setting or clearing that object. The guide's callbacks
 * go to LauncherActions. Finishing the guide goes to XiaozhiGuideDoneAction, which also gets the
 * settings-open flag, the pet controller, the context and edit mode. The dialog edits a local
 * draft of both names and gives that draft to XiaozhiConfirmNamesAction when the user confirms.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.pet.PetController
import com.talleto.launcher.pet.XiaozhiGuideSheet
import com.talleto.launcher.pet.XiaozhiGuideUi

/**
 * 小智激活引导弹层 + 双方称呼设置对话框。
 */
internal class XiaozhiAndMiscSheets(
    private val xiaozhiGuide: XiaozhiGuideUi?,
    private val xiaozhiNames: XiaozhiNamesUi?,
    private val settings: LauncherSettings,
    private val actions: LauncherActions,
    private val settingsOpen: MutableState<Boolean>,
    private val petController: PetController,
    private val context: Context,
    private val editMode: MutableState<Boolean>,
    private val dirty: Int,
) {
  /**
   * The two checks below are independent, so both overlays can be composed at once when both
   * inputs are non-null.
   */
  @Composable
  operator fun invoke(boxScope: BoxScope) {
            if (xiaozhiGuide != null) {
                // A blank OTA setting falls back to the built-in endpoint, and a non-blank one is
                // used as is.
                XiaozhiGuideSheet(
                    code = xiaozhiGuide.activationCode,
                    otaUrl = settings.petAiXiaozhiOta.ifBlank { "https://api.tenclass.net/xiaozhi/ota/" },
                    onDismiss = actions.onDismissXiaozhiGuide,
                    onMcpEndpointCaptured = actions.onSetPetAiMcpEndpoint,
                    onFinished = XiaozhiGuideDoneAction(actions, settingsOpen, petController, context, editMode),
                )
            }
            // 两段称呼输入集中在一个 AlertDialog，一次确认同时保存两个称呼。
            if (xiaozhiNames != null) {
                // Keyed on xiaozhiNames, so a new object from the caller resets the draft. Edits
                // typed in the dialog stay in this local state until confirm.
                val namesState = remember(xiaozhiNames) { mutableStateOf(xiaozhiNames) }
                // This delegated var lets the field callbacks below write copied values back into
                // namesState.
                var names by namesState
                // The confirm action gets the namesState holder rather than a snapshot, so it sees
                // whatever the fields hold at click time.
                AlertDialog(
                    onDismissRequest = XiaozhiNoOpAction,
                    confirmButton = {
                        Text(
                            "确定",
                            color = Color(0xFFB4D7FF),
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(10.dp).clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = XiaozhiConfirmNamesAction(actions, namesState),
                            ),
                        )
                    },
                    title = { Text("雪智思源", color = Color.White, fontWeight = FontWeight.SemiBold) },
                    text = {
                        Column(Modifier.imePadding()) {
                            // This text only informs the user. The dialog itself fills in no
                            // defaults and passes on what was typed, blank included.
                            Text(
                                "连上小智后她会按这两个称呼跟你相处，之后也能在「设置 → 桌面宠物 → 称呼与喜好」里改。\n都不填就用默认：她叫你「主人」，你叫她「小雪」。",
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 13.sp,
                                lineHeight = 19.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                            // Each keystroke replaces names with a copy that changes only
                            // ownerTitle and keeps petName. The new state value triggers
                            // recomposition.
                            AiFieldRow(
                                "AI 对你的称呼", names.ownerTitle,
                                onChange = { names = names.copy(ownerTitle = it) },
                                desc = "她怎么叫你（默认：主人）",
                            )
                            Spacer(Modifier.height(8.dp))
                            // Same pattern as above, changing only petName and keeping ownerTitle.
                            AiFieldRow(
                                "你对 AI 的称呼", names.petName,
                                onChange = { names = names.copy(petName = it) },
                                desc = "你怎么叫她（默认：小雪）",
                            )
                        }
                    },
                    containerColor = Color(0xFF22272F),
                    titleContentColor = Color.White,
                    textContentColor = Color.White.copy(alpha = 0.85f),
                    properties = DialogProperties(decorFitsSystemWindows = false),
                )
            }
        }
}
