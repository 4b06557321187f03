package com.talleto.launcher

import android.content.res.AssetManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowArscAssetManager10
import org.robolectric.shadows.ShadowArscAssetManager14

/**
 * Host fix (registered in robolectric.properties): Robolectric lists an asset folder of the APK
 * with every file below it ("a/b/c.png"); Android lists only its direct entries ("a"). This keeps
 * the first path segment of each entry, once, as Android does.
 */
@Implements(AssetManager::class)
class AssetDirShadow : ShadowArscAssetManager14() {
    @RealObject
    private lateinit var assets: AssetManager

    @Implementation
    fun list(path: String): Array<String>? {
        val ptr = AssetManager::class.java.getDeclaredField("mObject").apply { isAccessible = true }.getLong(assets)
        @Suppress("UNCHECKED_CAST")
        val all = arscList.invoke(null, ptr, path) as Array<String>?
        return all?.map { it.substringBefore('/') }?.distinct()?.toTypedArray()
    }

    private companion object {
        val arscList = ShadowArscAssetManager10::class.java
            .getDeclaredMethod("nativeList", Long::class.javaPrimitiveType, String::class.java)
            .apply { isAccessible = true }
    }
}
