/*
 * Composes the top-level pet and, after it, the widget the pet is carrying. Pet options are read
 * from LauncherSettings on every composition, so a settings change applies the next time this
 * recomposes. The carried widget is found by matching the controller's carriedWidgetId against the
 * current widget list.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.pet.DesktopPetLayer
import com.talleto.launcher.pet.PetAiConfig
import com.talleto.launcher.pet.PetController
import com.talleto.launcher.pet.PetLayer

// AI 桌宠：OVER 层的桌宠本体，以及被桌宠搬运中的部件
class PetOverLayers(
    private val petController: PetController,
    private val settings: LauncherSettings,
    private val viewport: MutableState<ViewportState>,
    private val settingsOpen: MutableState<Boolean>,
    private val editMode: MutableState<Boolean>,
    private val widgets: MutableState<List<WidgetData>>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // PetAiConfig is rebuilt from settings on each recomposition, and uiCovered follows
        // settingsOpen.value.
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
                stockCodes = settings.petAiStockCodes,
            ),
            layer = PetLayer.OVER,
            uiCovered = settingsOpen.value,
        )
        // This is composed after the pet, so within the Box it stacks above the pet unless a
        // zIndex changes that. data is null when no widget id equals carriedWidgetId, so the layer
        // then gets no widget. The nudge lookup reads widgetNudge at call time, which keeps its
        // offsets current.
        PetCarriedWidgetLayer(
            viewport = viewport,
            data = widgets.value.firstOrNull { it.id == petController.carriedWidgetId.value },
            petNudge = PetNudgeOffsetLookup(petController),
        )
    }
}
