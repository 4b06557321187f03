/*
 * Checks that LauncherRepository.settingsFlow returns LauncherSettings defaults on an empty store
 * and reads back every value the setters write. Writes go through a mix of top-level suspend
 * functions, update objects that are called after construction, and repository methods, all inside
 * runMain. settings() takes the first emission of the flow as a snapshot. A single expected
 * LauncherSettings holds every changed field, so one setter writing the wrong key fails the one
 * equality. A last test picks a wallpaper from a file Uri and checks the toast, the source, the
 * version counter and the stored image.
 */
package com.talleto.launcher

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.WallpaperSource
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * first() takes the current stored values and stops collecting, so each call returns one
     * snapshot.
     */
    private fun settings() = runMain { LauncherRepository.settingsFlow(context).first() }

    @Test
    fun emptyStoreReadsLauncherSettingsDefaults() {
        assertEquals(LauncherSettings(), settings())
    }

    @Test
    fun everySetterIsReadBackWithItsOwnValue() {
        runMain {
            // These update objects are built with their value and only write when invoked with ().
            ShowGridUpdate(context, false)()
            WallpaperFollowsCanvasUpdate(context, true)()
            WallpaperSourceUpdate(context, WallpaperSource.CUSTOM)()
            setSnapToGrid(context, false)
            setShowAlignGuides(context, false)
            setIconMask(context, "CIRCLE")
            enableDoubleTapLock(context)
            setDoubleTapHome(context, false)
            setNotificationsEnabled(context, false)
            setSuppressHeadsUp(context, true)
            // This sequence turns com.a off, turns com.b off, then turns com.a back on. The set
            // should end up holding only com.b.
            setBubbleAppOff(context, "com.a", true)
            setBubbleAppOff(context, "com.b", true)
            setBubbleAppOff(context, "com.a", false)
            setPullDownNotifications(context, false)
            setGestureBinding(context, "two_up", "app:com.x")
            setGestureNavGlobalEnabled(context, true)
            setIconPack(context, "com.pack")
            setHideStatusBar(context, true)
            LauncherRepository.setActiveSkinId(context, "skin1")
            setPetEnabled(context, true)
            // An argument of 7 is expected back as petActivity = 2, not as 7.
            setPetActivity(context, 7)
            setPetSkin(context, "debo")
            // One call writes both coordinates: petX = 12 and petY = 34.
            LauncherRepository.setPetHome(context, 12f, 34f)
            // An argument of 2f is expected back as petBigX = 0.94f.
            LauncherRepository.setPetBigX(context, 2f)
            setPetAiEnabled(context, true)
            LauncherRepository.setPetAiXiaozhi(context, true)
            setPetAiProvider(context, "openai")
            savePetAiUrl(context, "https://ai.local/v1")
            savePetAiModel(context, "m1")
            savePetAiKey(context, "k1")
            // One call fills two fields: petAiPetName and petAiOwnerTitle.
            setPetAiPetNameAndOwnerTitle(context, "Debo", "老板")
            savePetAiOwnerIntro(context, "intro")
            savePetAiXiaozhiUrl(context, "wss://xz.local/")
            savePetAiXiaozhiOta(context, "https://xz.local/ota/")
            setPetAiMcpEndpoint(context, "wss://mcp.local/")
            setPetAiXiaozhiChatSound(context, false)
            setPetAiXiaozhiNewsSound(context, false)
            setPetAiNewsEnabled(context, false)
            setPetAiInterests(context, "猫")
            setPetAiStockCodes(context, "600000")
            LauncherRepository.setFirstRunGuideDone(context, true)
        }
        // Every field in this literal differs from its default or was written above. The
        // comparison is therefore one check for all setters.
        val expected = LauncherSettings(
            showGrid = false, wallpaperFollowsCanvas = true, wallpaperSource = WallpaperSource.CUSTOM,
            snapToGrid = false, showAlignGuides = false, iconMask = "CIRCLE", doubleTapLock = true,
            doubleTapHome = false, notificationsEnabled = false, suppressHeadsUp = true,
            bubbleOffApps = setOf("com.b"), pullDownNotifications = false,
            gestureBindings = mapOf("two_up" to "app:com.x"), gestureNavGlobalEnabled = true,
            iconPack = "com.pack", hideStatusBar = true, activeSkinId = "skin1", petEnabled = true,
            petActivity = 2, petSkin = "debo", petX = 12f, petY = 34f, petBigX = 0.94f,
            petAiEnabled = true, petAiProvider = "openai", petAiUrl = "https://ai.local/v1",
            petAiModel = "m1", petAiKey = "k1", petAiPetName = "Debo", petAiOwnerTitle = "老板",
            petAiOwnerIntro = "intro", petAiXiaozhi = true, petAiXiaozhiUrl = "wss://xz.local/",
            petAiXiaozhiOta = "https://xz.local/ota/", petAiMcpEndpoint = "wss://mcp.local/",
            petAiXiaozhiChatSound = false, petAiXiaozhiNewsSound = false, petAiNewsEnabled = false,
            petAiInterests = "猫", petAiStockCodes = "600000", firstRunGuideDone = true,
        )
        assertEquals(expected, settings())
        // Clearing a gesture slot removes it; the other side of the double-tap lock pair.
        runMain {
            // An empty target string is how a gesture binding is cleared.
            setGestureBinding(context, "two_up", "")
            disableDoubleTapLock(context)
        }
        // Only the two changed fields differ from the earlier expectation, so copy on expected
        // states the whole new snapshot.
        assertEquals(expected.copy(gestureBindings = emptyMap(), doubleTapLock = false), settings())
    }

    @Test
    fun pickedWallpaperIsStoredVersionedAndSelected() {
        // Writes the built-in wallpaper bytes to a cache file, so the pick reads them through a
        // file Uri.
        val png = java.io.File(context.cacheDir, "pick.png").apply { writeBytes(LauncherRepository.readBuiltinWallpaperBytes(context)!!) }
        // A single pick should show the toast, switch the source to CUSTOM and raise the custom
        // wallpaper version from 0 to 1.
        runMain { pickWallpaperFromUri(context, android.net.Uri.fromFile(png)) }
        assertEquals("壁纸已更新", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(WallpaperSource.CUSTOM, settings().wallpaperSource)
        assertEquals(1, runMain { LauncherRepository.customWallpaperVersionFlow(context).first() })
        // The stored custom wallpaper decodes to the same height, 160, as the built-in image it
        // was copied from.
        assertEquals(160, readCustomWallpaper(context)!!.height)
        assertEquals(160, runMain { loadBuiltinWallpaper(context) }!!.height)
    }
}
