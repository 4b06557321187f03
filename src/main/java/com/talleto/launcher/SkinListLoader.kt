/*
 * Suspend callable that returns SkinRepository.listSkins for the held context, with no filtering
 * or caching here.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.SkinInfo
import com.talleto.launcher.data.SkinRepository

/** 拿主题列表。 */
internal class SkinListLoader(private val context: Context) {
    suspend operator fun invoke(): List<SkinInfo> = SkinRepository.listSkins(context)
}
