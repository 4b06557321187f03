/*
 * Shows a text button with a globe icon that opens the browser picker by setting the shared flag
 * to true; BrowserSelectAction clears that same flag.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun GlobalSearchBrowserButton(
    showBrowserPicker: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(showBrowserPicker) { { showBrowserPicker.value = true } }
    ) {
        // No description, since the text label next to it already names the button.
        Icon(imageVector = Icons.Default.Language, contentDescription = null)
        Spacer(modifier = Modifier.width(4.dp))
        Text("浏览器")
    }
}
