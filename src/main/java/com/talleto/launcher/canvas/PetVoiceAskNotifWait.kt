/*
 * Checks PetVoiceNotify.enabled every 1200 ms and calls acceptNotifAsk once it is true, or right
 * away if it already is.
 */
package com.talleto.launcher.canvas

import android.content.Context
import com.talleto.launcher.pet.PetVoiceManager
import com.talleto.launcher.pet.PetVoiceNotify
import kotlinx.coroutines.delay

/**
 * 轮询 [PetVoiceNotify.enabled]，直到通知已开启，再确认通知请求。
 */
internal suspend fun petVoiceAskNotifWait(ctx: Context, vm: PetVoiceManager) {
    while (!PetVoiceNotify.enabled(ctx)) delay(1200)
    vm.acceptNotifAsk()
}
