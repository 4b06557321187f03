/*
 * Covers skin packages. It imports a zip holding skin.json and its image, lists, previews and
 * deletes that skin, refuses entries whose paths lead outside the zip, and exports the desktop as
 * a skin that imports back to the same layout. zipFile and skinJson build the inputs in the cache
 * folder. skinsVersion is a Compose state counter that a successful import or delete raises by
 * one. Deleting the skin that is in use also resets the settings that point at it.
 */
package com.talleto.launcher

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.SkinRepository
import com.talleto.launcher.data.WallpaperSource
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Writes a zip of [entries] (name to bytes) into the cache folder. */
fun zipFile(context: Context, name: String, entries: Map<String, ByteArray>): File =
    File(context.cacheDir, name).also { f ->
        ZipOutputStream(f.outputStream()).use { zip ->
            entries.forEach { (n, b) -> zip.putNextEntry(ZipEntry(n)); zip.write(b); zip.closeEntry() }
        }
    }

/**
 * Builds a minimal skin.json: format zmskin version 1, a three-colour palette and a circle icon
 * mask. The wallpaper and the preview use the same image path, so one zip entry serves both.
 */
fun skinJson(id: String, name: String, image: String) =
    """{"format":"zmskin","formatVersion":1,"id":"$id","name":"$name","iconMask":"circle",
       "palette":{"bg":"#101820","accent":"#FF8800","text":"#EEEEEE"},
       "wallpaper":{"image":"$image","fit":"fit"},"preview":{"image":"$image"}}""".toByteArray()

@RunWith(RobolectricTestRunner::class)
class SkinsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    // A getter, so every use reads the built-in wallpaper bytes again.
    private val png get() = LauncherRepository.readBuiltinWallpaperBytes(context)!!

    @Test
    fun importedSkinIsListedPreviewedAndDeleted() {
        // The zip entry name matches the image path written into skin.json, bg/wall.png.
        val zip = zipFile(context, "night.zmskin", mapOf("skin.json" to skinJson("night", "夜色", "bg/wall.png"), "bg/wall.png" to png))
        val skinsVersion = mutableStateOf(0)
        runMain { importSkinFromUri(context, Uri.fromFile(zip), skinsVersion) }
        // A successful import raises the counter from 0 to 1.
        assertEquals(1, skinsVersion.value)

        val skins = runMain { SkinListLoader(context)() }
        val skin = skins.single()
        // The lower-case "circle" in the JSON is read back as CIRCLE.
        assertEquals(listOf("night", "夜色", "fit", "CIRCLE"), listOf(skin.id, skin.name, skin.wallpaperFit, skin.iconMask))
        // Six-digit hex colours gain full alpha: #101820 reads as 0xFF101820.
        assertEquals(listOf(0xFF101820L, 0xFFFF8800L, 0xFFEEEEEEL), listOf(skin.palette.bg, skin.palette.accent, skin.palette.text))
        // Previews come back keyed by skin id.
        assertEquals(setOf("night"), runMain { loadPreviews(skins, context) }.keys)
        assertEquals(90, SkinRepository.loadWallpaper(context, skin)!!.width)

        // Deleting the active skin falls back to the system wallpaper and clears the id.
        runMain {
            LauncherRepository.setActiveSkinId(context, "night")
            LauncherRepository.setWallpaperSource(context, WallpaperSource.SKIN)
        }
        // The delete task takes the current settings as state, read after both writes above have
        // landed.
        val settings = mutableStateOf(runMain { LauncherRepository.settingsFlow(context).first() })
        // The task is expected to remove the skin, raise skinsVersion to 2, and write the active
        // skin id and wallpaper source back to storage.
        runMain { SkinDeleteTask(context, skin, settings, skinsVersion)() }
        assertEquals(emptyList<Any>(), runMain { SkinListLoader(context)() })
        assertEquals(2, skinsVersion.value)
        val after = runMain { LauncherRepository.settingsFlow(context).first() }
        // activeSkinId returns to the LauncherSettings default, and the wallpaper source falls
        // back to SYSTEM.
        assertEquals(LauncherSettings().activeSkinId to WallpaperSource.SYSTEM, after.activeSkinId to after.wallpaperSource)
    }

    @Test
    fun skinThatPointsOutsideItsZipIsRefused() {
        // Both the JSON image field and the zip entry name begin with ../, so they resolve outside
        // the skin's own folder.
        val zip = zipFile(context, "evil.zmskin", mapOf("skin.json" to skinJson("evil", "Evil", "../evil.png"), "../evil.png" to png))
        val skinsVersion = mutableStateOf(0)
        runMain { importSkinFromUri(context, Uri.fromFile(zip), skinsVersion) }
        // The counter stays at 0, a failure toast is shown and no skin is listed. No partial
        // import is left behind.
        assertEquals(0, skinsVersion.value)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("皮肤导入失败"))
        assertEquals(emptyList<Any>(), SkinRepository.listSkins(context))
    }

    @Test
    fun exportedDesktopImportsAsTheSameLayout() {
        val layout = sampleLayout()
        // The layout's image widget refers to img_photo.jpg, so that file must exist before the
        // export.
        assertTrue(LayoutRepository.saveWidgetImageFile(context, "img_photo.jpg", png))
        val out = File(context.cacheDir, "desk.zmskin")
        val err = runMain {
            SkinRepository.exportDesktopSkin(context, Uri.fromFile(out), "我的桌面", layout, "ROUNDED", WallpaperSource.BUILTIN, "")
        }
        // A null result from exportDesktopSkin is taken as success.
        assertNull(err)
        // On another device the widget image is not there yet: the skin brings it along.
        LayoutRepository.deleteWidgetImage(context, "img_photo.jpg")
        val result = runMain { SkinRepository.importSkin(context, Uri.fromFile(out)) }
        val skin = result.skin!!
        assertEquals(layout, skin.layout)
        assertEquals("我的桌面", skin.name)
        // No palette is passed to the export, yet the imported skin carries the accent 0xFF2A6BD6.
        assertEquals(0xFF2A6BD6L, skin.palette.accent)
        // The exported wallpaper is stored in the package under the name wallpaper.png.
        assertEquals("wallpaper.png", skin.wallpaperImage)
        // The import wrote the bundled widget image back into storage, byte for byte equal to the
        // original.
        assertTrue(LayoutRepository.readWidgetImageBytes(context, "img_photo.jpg")!!.contentEquals(png))
    }
}
