/*
 * Passes the launcher's settings and shared UI state to the desktop pet layer drawn beneath the
 * widgets. An instance holds the pet controller, the settings object and three shared states. Each
 * composition of invoke reads the current settings fields, packs the AI-related ones into a
 * PetAiConfig and hands everything to DesktopPetLayer in one call.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.pet.DesktopPetLayer
import com.talleto.launcher.pet.PetAiConfig
import com.talleto.launcher.pet.PetController

/**
 * 组件之下的桌面宠物层：把设置中的宠物与 AI 配置交给 DesktopPetLayer。
 */
internal class PetUnderLayer(
    private val petController: PetController,
    private val settings: LauncherSettings,
    private val viewport: MutableState<ViewportState>,
    private val settingsOpen: MutableState<Boolean>,
    private val editMode: MutableState<Boolean>
) {
    /**
     * Reading editMode and settingsOpen here makes the layer recompose when either flips: the pet
     * is suppressed while editing, and uiCovered follows whether settings are open.
     */
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // The viewport is passed as the MutableState itself, not its value, so this function never
        // reads it and a viewport change alone does not recompose here. PetAiConfig is built anew
        // on every invocation from whatever the settings hold at that moment.
        DesktopPetLayer(
            controller = petController,
            enabled = settings.petEnabled,
            activityLevel = settings.petActivity,
            editMode = editMode.value,
            viewport = viewport,
            petSkin = settings.petSkin,
            petAi = PetAiConfig(
                enabled = settings.petAiEnabled,
                provider = settings.petAiProvider,
                url = settings.petAiUrl,
                model = settings.petAiModel,
                key = settings.petAiKey,
                petName = settings.petAiPetName,
                interests = settings.petAiInterests,
                ownerTitle = settings.petAiOwnerTitle,
                ownerIntro = settings.petAiOwnerIntro,
                xiaozhi = settings.petAiXiaozhi,
                xiaozhiUrl = settings.petAiXiaozhiUrl,
                xiaozhiOta = settings.petAiXiaozhiOta,
                mcpEndpoint = settings.petAiMcpEndpoint,
                xiaozhiChatSound = settings.petAiXiaozhiChatSound,
                xiaozhiNewsSound = settings.petAiXiaozhiNewsSound,
                newsEnabled = settings.petAiNewsEnabled,
                stockCodes = settings.petAiStockCodes
            ),
            uiCovered = settingsOpen.value
        )
    }
}
