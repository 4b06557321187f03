/*
 * Builds the body of the pet voice dialog by picking one of three states: no manager, an unpaired
 * manager, or a paired manager whose visible page comes from the caller-owned pageState. Page
 * navigation works only by writing new VoicePage values into that shared state, so a new
 * composition shows the new page. The dismiss and image-picker callbacks pass through unchanged to
 * the child views.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.pet.PetVoiceManager
import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.SourceChip

@Composable
internal fun PetVoiceDialogContent(
    manager: PetVoiceManager?,
    onDismiss: () -> Unit,
    launchImagePicker: ((String) -> Unit) -> Unit,
    pageState: MutableState<VoicePage>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 1. Pet not initialized - show message
        if (manager == null) {
            Text(
                text = "宠物还没初始化（桌面被遮挡或宠物停用），回到桌面再试。",
                color = LocalSheetColors.current.textSecondary,
                fontSize = 13.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            SourceChip(
                "关闭",
                true,
                Modifier.fillMaxWidth(),
                onClick = onDismiss,
            )
        }
        // 2. Not paired - show pairing widget
        else if (!manager.paired) {
            // UnpairedBody gets the picker and dismiss callbacks but not pageState, so the paired
            // pages appear only when a later composition sees manager.paired as true.
            UnpairedBody(manager, launchImagePicker, onDismiss)
        }
        // 3. Paired - show pages
        else {
            // Binding the value to currentPage lets the MemberDetail branch smart-cast and read
            // dev, which a second read of pageState.value would not allow.
            when (val currentPage = pageState.value) {
                VoicePage.Main -> VoiceHomePage(manager, { pageState.value = VoicePage.Profile }, { pageState.value = VoicePage.Members }, onDismiss)
                VoicePage.Profile -> VoiceProfilePage(manager, launchImagePicker, { pageState.value = VoicePage.Main })
                // From Members, the first callback goes back to Main, the second opens Profile,
                // and a chosen device is wrapped in MemberDetail; back from detail returns to
                // Members, not Main.
                VoicePage.Members -> VoiceMembersPage(manager, { pageState.value = VoicePage.Main }, { pageState.value = VoicePage.Profile }, { dev -> pageState.value = VoicePage.MemberDetail(dev) })
                is VoicePage.MemberDetail -> VoiceMemberDetailPage(manager, currentPage.dev, launchImagePicker, { pageState.value = VoicePage.Members })
            }
        }
    }
}
