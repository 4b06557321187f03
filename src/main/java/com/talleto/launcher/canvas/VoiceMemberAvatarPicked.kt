package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.pet.PetVoiceManager

// Stores the picked image as the member's local avatar and reports the result in the tip.
internal class VoiceMemberAvatarPicked(
    private val manager: PetVoiceManager,
    private val dev: String,
    private val tip: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(localId: String?) {
        // A null id means no image was picked; nothing is stored and the tip asks to retry.
        if (localId == null) {
            tip.value = "没选出图片，再试一次"
            return
        }
        val dev2: String = dev
        manager.setLocalAvatar(
            dev2,
            localId,
            object : (String?) -> Unit {
                override fun invoke(err: String?) {
                    // A null err counts as success; any error text is shown as is.
                    tip.value = err ?: "头像换好啦（只在你这台手机上显示）"
                }
            },
        )
    }
}
