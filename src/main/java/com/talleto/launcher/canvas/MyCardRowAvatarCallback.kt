/*
 * Forwards the picked avatar path to the manager even when it is null, then sets a retry tip in
 * sheetTip for null.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.pet.PetVoiceManager

/**
 * "我"的卡片行选完头像图后的回调：写回 [PetVoiceManager]，没选出图片时给出提示。
 */
internal class MyCardRowAvatarCallback(private val manager: PetVoiceManager) : (String?) -> Unit {
    override fun invoke(path: String?) {
        manager.setAvatar(path)
        if (path == null) manager.sheetTip.value = "没选出图片，再试一次"
    }
}
