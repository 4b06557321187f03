/*
 * Remembers the create completion callback, rebuilt when manager or busy changes; it clears busy
 * and sets manager.sheetTip.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talleto.launcher.pet.PetVoiceManager

@Composable
private fun UnpairedCreateLambda(manager: PetVoiceManager, busy: MutableState<Boolean>) =
    remember<(String?, String?) -> Unit>(manager, busy) {
        { _, err ->
            busy.value = false
            // A null err counts as success; pairCode is read when the callback runs, so the tip
            // shows the code current at that moment.
            manager.sheetTip.value = err ?: "创建成功！把口令 ${manager.pairCode.value} 告诉家人吧"
        }
    }
