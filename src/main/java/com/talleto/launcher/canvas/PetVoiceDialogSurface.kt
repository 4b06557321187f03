/*
 * Wraps the pet voice dialog content in a full-width white card with 32dp side insets, 20dp
 * rounded corners and a 12dp shadow.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talleto.launcher.pet.PetVoiceManager

@Composable
internal fun PetVoiceDialogSurface(
    manager: PetVoiceManager?,
    onDismiss: () -> Unit,
    launchImagePicker: ((String) -> Unit) -> Unit,
    pageState: MutableState<VoicePage>,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 12.dp,
    ) {
        // Nothing here checks manager for null or reads pageState; all four arguments go straight
        // through to the content.
        PetVoiceDialogContent(manager, onDismiss, launchImagePicker, pageState)
    }
}
