/*
 * Robolectric tests that fake installed apps and icon packs in the shadow package manager, then
 * check how the app list is ordered and spelled in pinyin, and that an icon pack's icon reaches
 * both the drawn screen and a direct icon lookup. addActivity registers a package and a resolve
 * entry for one intent. addApp and addIconPack pick the intent, and addIconPack also maps the
 * pack's package name to resources read from a test apk under target/. The icon-pack tests rely on
 * those apks already being built there.
 */
package com.talleto.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import com.talleto.launcher.data.AppListProvider
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.IconPackProvider
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager

@RunWith(RobolectricTestRunner::class)
class AppListsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val pm = context.packageManager

    /**
     * Installs the package and adds a resolve entry so that queries for [intent] return it under
     * [label]; the activity is named "$pkg.Main", the same component name installApp uses.
     */
    private fun addActivity(intent: Intent, pkg: String, label: String) {
        shadowOf(pm).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        shadowOf(pm).addResolveInfoForIntent(intent, ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg } }
        })
    }

    private fun addApp(pkg: String, label: String) =
        addActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), pkg, label)

    /** Lists [pack] as an icon pack whose resources are those of the test apk [apk] (built into target/). */
    private fun addIconPack(pack: String, label: String, apk: String) {
        // The pack is found through this intent action, the one icon packs declare.
        addActivity(Intent("org.adw.launcher.THEMES"), pack, label)
        // AssetManager's no-argument constructor is not public, so reflection builds one and
        // points it at the apk; the resources are then keyed by the pack's package name.
        @Suppress("DEPRECATION")
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance().apply { addAssetPath(File("target/$apk").absolutePath) }
        ShadowPackageManager.resources[pack] = Resources(assets, context.resources.displayMetrics, context.resources.configuration)
    }

    @Test
    fun latinLabelsComeFirstThenChineseByPinyin() {
        // Each label gets its own package name from its index.
        listOf("微信", "Chrome", "银行", "apple", "地图", "Zoo").forEachIndexed { i, label -> addApp("com.x.app$i", label) }
        val apps = AppListProvider.loadApps(context)
        // Latin labels come first, compared without case (apple, Chrome, Zoo), then Chinese by
        // pinyin: ditu, weixin, yinhang.
        assertEquals(listOf("apple", "Chrome", "Zoo", "地图", "微信", "银行"), apps.map { it.label })
        val weixin = apps.first { it.label == "微信" }
        // The pinyin is lower case with no spaces, and the initial is its first letter in upper
        // case.
        assertEquals("weixin" to "W", weixin.pinyin to weixin.initial)
        // A Latin label's pinyin is the label in lower case.
        assertEquals("chrome" to "C", apps[1].pinyin to apps[1].initial)
    }

    @Test
    fun anIconPackChosenInSettingsRedrawsTheAppIconsOnScreen() {
        addIconPack("com.example.iconpack", "Red Pack", "iconpack.apk")
        installApp("com.example.mail", "Mail")
        // The single app widget runs from -60 to 60 on both axes, so it covers the canvas origin,
        // which the test reads at the centre of the screen.
        LayoutRepository.saveLayout(context, CanvasLayout(LayoutRepository.LAYOUT_VERSION, listOf(WidgetData(type = WidgetType.APP,
            x = -60f, y = -60f, width = 120f, height = 120f, label = "Mail", packageName = "com.example.mail"))))
        val main = startMain()
        val host = main.host
        agreeToTerms(host)
        // Idles first so the sampled frame reflects any work that has just finished.
        val centre = { idle(50); host.pixel(host.width / 2, host.height / 2) }
        // Before a pack is chosen the centre is not red, so red later can only come from the pack.
        assertNotEquals(Color.RED, centre())

        // Edit mode, the toolbar's settings, the appearance page: the pack's chip.
        host.hold(30f, host.height / 2f)
        host.click("设置")
        idle(500)
        host.click("外观与壁纸")
        idle(300)
        host.click("Red Pack")
        // Two back presses close the appearance page and then the settings, returning to the
        // canvas.
        repeat(2) {
            @Suppress("DEPRECATION") main.get().onBackPressed()
            idle(500)
        }
        // Polls because the icons are reloaded off the main thread.
        waitUntil { centre() == Color.RED }
    }

    @Test
    fun aPackWhoseAppfilterIsARawResourceGivesItsIcons() {
        addIconPack("com.example.rawpack", "Raw Pack", "iconpack-raw.apk")
        IconPackProvider.applyActivePack("com.example.rawpack")
        val icon = IconPackProvider.packedIcon(context, "com.example.mail")
        IconPackProvider.applyActivePack("")
        // A null icon fails this check instead of throwing.
        assertEquals(Color.RED, icon?.asAndroidBitmap()?.getPixel(0, 0))
    }
}
