/*
 * Remembers the bind completion callback, rebuilt when manager or busy changes; it clears busy and
 * puts a tip into manager.sheetTip.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talleto.launcher.pet.PetVoiceManager

@Composable
private fun UnpairedBindLambda(manager: PetVoiceManager, busy: MutableState<Boolean>) =
    remember<(String?, String?) -> Unit>(manager, busy) {
        { _, err ->
            busy.value = false
            // A null err counts as success; the first argument is ignored.
            manager.sheetTip.value = err ?: "绑定成功！回到桌面按住宠物就能传声了"
        }
    }
