/*
 * Saves the pet name and owner title through two LauncherRepository calls inside one suspend
 * function.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun setPetAiPetNameAndOwnerTitle(context: Context, petName: String, ownerTitle: String) {
  // The calls run in sequence, so if this one throws, the owner title is not written.
  LauncherRepository.setPetAiPetName(context, petName)
  LauncherRepository.setPetAiOwnerTitle(context, ownerTitle)
}
