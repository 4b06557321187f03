/*
 * Drives the launcher's settings pages through Compose semantics under Robolectric. Each test
 * checks that a switch or choice lands in the stored LauncherSettings, then checks what should
 * follow from it: the home screen, skin import and export, the online theme list or the first-run
 * guide. start() binds a two-finger swipe up to OPEN_SETTINGS before the activity starts, so
 * openSettings can reach the pages by gesture. switchOf finds a switch by climbing up from its
 * row's title. Writes are confirmed by polling the store with awaitStored, because they land off
 * the main thread. marks() counts non-backdrop pixels in the middle band to tell whether the grid
 * is drawn.
 */
package com.talleto.launcher.canvas

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.talleto.launcher.action.LauncherOps
import com.talleto.launcher.agreeToTerms
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.GestureBinding
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.SkinRepository
import com.talleto.launcher.data.WallpaperSource
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.hold
import com.talleto.launcher.host
import com.talleto.launcher.idle
import com.talleto.launcher.runMain
import com.talleto.launcher.skinJson
import com.talleto.launcher.startMain
import com.talleto.launcher.waitUntil
import com.talleto.launcher.zipFile
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sites.LocalSites
import sites.Release
import sites.UpdateSite

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The Robolectric application, shared by every repository call and by the files the tests
     * write.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each call reads the flow's first value afresh on the main thread, so repeated calls from
     * awaitStored can see later writes.
     */
    private fun stored(): LauncherSettings = runMain { LauncherRepository.settingsFlow(context).first() }

    /** Waits for the store to hold what [holds] asks (writes go through DataStore off the main thread). */
    private fun awaitStored(holds: (LauncherSettings) -> Boolean) = waitUntil { holds(stored()) }

    /** Starts the launcher with a two-finger swipe up bound to the settings, on the dark follow-canvas backdrop. */
    private fun start() = run {
        // Written before startMain so the activity reads them at start; following the canvas gives
        // the plain dark backdrop that marks() compares pixels against.
        runBlocking {
            LauncherRepository.setWallpaperFollowsCanvas(context, true)
            LauncherRepository.setGestureBinding(context, "two_up", GestureBinding.launcher(LauncherOps.OPEN_SETTINGS))
        }
        // Agreeing to the terms right after start means every test begins on the home screen, not
        // on the terms prompt.
        startMain().also { agreeToTerms(it.host) }
    }

    private fun ComposeHost.openSettings() {
        // Two pointers, at 30% and 60% of the width, each move through nine points from 80% of the
        // height up in 5% steps to 40% (0.8 − 0.05 × 8); this upward two-finger stroke is the
        // gesture bound to "two_up".
        multiTouch(listOf(0.3f, 0.6f).map { x -> (0..8).map { Offset(width * x, height * (0.8f - 0.05f * it)) } })
        idle(500)
    }

    /** The switch in the row titled [title]. */
    private fun ComposeHost.switchOf(title: String): SemanticsNode {
        // Depth-first search that returns this node if it carries a ToggleableState, else the
        // first descendant that does, else null.
        fun SemanticsNode.toggle(): SemanticsNode? =
            if (config.getOrNull(SemanticsProperties.ToggleableState) != null) this else children.firstNotNullOfOrNull { it.toggle() }
        // The error lists every text on screen, so a renamed or missing row shows what was there
        // instead.
        var node = findByText(title) ?: error("no \"$title\" in ${texts()}")
        // The switch sits beside the title, not under it, so this climbs to the nearest ancestor
        // whose subtree holds one; parent!! throws if the root is passed without finding any.
        while (node.toggle() == null) node = node.parent!!
        return node.toggle()!!
    }

    private fun ComposeHost.toggle(title: String) {
        // Runs the semantics click action directly rather than tapping coordinates, so layout
        // position does not matter; action!! throws if the node has no click handler.
        switchOf(title).config[SemanticsActions.OnClick].action!!()
        idle(300)
    }

    /**
     * Only ToggleableState.On counts as on; Off and Indeterminate both give false.
     */
    private fun ComposeHost.isOn(title: String) = switchOf(title).config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /** Grid dots and anything else drawn over the dark backdrop in the middle of the screen. */
    private fun ComposeHost.marks(): Int {
        val bmp = org.jetbrains.skia.Bitmap.makeFromImage(render())
        // Scans every column over rows height/3 until 2·height/3 and counts pixels that differ
        // from the opaque backdrop colour; on a 900 px tall screen that is rows 300 to 599.
        return (0 until width).sumOf { x -> (height / 3 until height * 2 / 3).count { y -> bmp.getColor(x, y) != 0xFF0D1117.toInt() } }
    }

    @Test
    fun appearanceEditingAndGesturePagesWriteTheirSettingsAndTheHomeFollows() {
        val main = start()
        val host = main.host
        // The grid is drawn after start, so this waits until at least one mark appears before
        // taking the baseline.
        waitUntil { host.marks() > 0 }
        // Baseline count with the grid on, compared with zero at the end once the grid is switched
        // off.
        val dots = host.marks()
        host.openSettings()
        // All six top-level page titles must be listed on the settings home.
        assertTrue(host.texts().containsAll(listOf("外观与壁纸", "编辑与布局", "手势与导航", "通知气泡", "桌面宠物", "关于")))

        host.click("外观与壁纸")
        idle(300)
        // The grid starts on; toggling it must then store showGrid = false.
        assertTrue(host.isOn("点阵网格"))
        host.toggle("点阵网格")
        awaitStored { !it.showGrid }
        host.click("内置壁纸")
        idle(300)
        awaitStored { it.wallpaperSource == WallpaperSource.BUILTIN }
        host.click("系统壁纸")
        host.click("返回")
        idle(300)

        host.click("编辑与布局")
        idle(300)
        // The starting state is read first, so the test holds whichever default the store has: the
        // stored value must become its negation.
        val snap = host.isOn("网格吸附")
        host.toggle("网格吸附")
        awaitStored { it.snapToGrid == !snap }
        host.click("返回")
        idle(300)

        host.click("手势与导航")
        idle(300)
        val home = host.isOn("双击空白回到原点")
        host.toggle("双击空白回到原点")
        awaitStored { it.doubleTapHome == !home }
        // The two-finger slot shows its binding; choosing another action rebinds it.
        host.click("双指上滑")
        idle(300)
        host.click("打开应用抽屉")
        idle(300)
        // Choosing the drawer action stores it under the same "two_up" key, replacing the
        // OPEN_SETTINGS binding made in start().
        awaitStored { it.gestureBindings["two_up"] == GestureBinding.launcher("OPEN_DRAWER") }

        // Back on the home screen the grid dots are gone.
        repeat(2) {
            // Two back presses: the first leaves the gestures page for the settings home, the
            // second leaves settings for the home screen, which the next assertion confirms.
            @Suppress("DEPRECATION") main.get().onBackPressed()
            idle(500)
        }
        assertNull(host.findByText("外观与壁纸"))
        assertTrue(dots > 0)
        // With showGrid stored false, nothing at all is drawn over the backdrop in the middle
        // band.
        assertEquals(0, host.marks())
    }

    @Test
    fun bubblePetAndAboutPagesWriteTheirSettingsAndCheckForUpdates() {
        // Serves an update site whose release has code 1 and name "1.0"; it is closed in finally,
        // so the server is released even when an assertion fails.
        val sites = LocalSites().host("updates.example", UpdateSite(Release(1, "1.0")))
        try {
            val host = start().host
            host.openSettings()
            host.click("通知气泡")
            idle(300)
            // The bubble switch's current state is read first, so the stored notificationsEnabled
            // must end up as its negation.
            val bubbles = host.isOn("启用通知气泡")
            host.toggle("启用通知气泡")
            awaitStored { it.notificationsEnabled == !bubbles }
            host.click("返回")
            idle(300)

            // Turning the pet on offers the one-tap setup, which can be put off.
            host.click("桌面宠物")
            idle(300)
            host.toggle("启用桌面宠物")
            awaitStored { it.petEnabled }
            // Enabling the pet is stored first, and then the setup dialog appears; "取消" must close
            // it without undoing petEnabled.
            assertTrue(host.texts().contains("开启桌面宠物啦"))
            host.click("取消")
            idle(300)
            assertFalse(host.texts().contains("开启桌面宠物啦"))
            // Xiaozhi asks for the two names; cleared, they are the defaults the dialog promises.
            runMain { LauncherRepository.setPetAiPetName(context, "Debo"); LauncherRepository.setPetAiOwnerTitle(context, "老板") }
            host.toggle("接入小智语音识别")
            // The dialog opens asynchronously, so idle runs inside the wait until its text shows.
            waitUntil { idle(50); host.findByText("雪智思源") != null }
            // One field is given only a space and the other an empty string; both count as
            // cleared, and the store must get "小雪" and "主人".
            host.typeText(" ", "Debo")
            host.typeText("", "老板")
            host.click("确定")
            awaitStored { it.petAiXiaozhi && it.petAiPetName == "小雪" && it.petAiOwnerTitle == "主人" }
            host.click("返回")
            idle(300)

            // About: the author and website come from the manifest; the update check asks the update server.
            host.click("关于")
            idle(300)
            assertTrue(host.texts().containsAll(listOf("无疆桌面", "https://launcher-site.example")))
            host.click("检查更新")
            // The toast carries the release name served at the top, so "v1.0" shows the check
            // reached that server.
            waitUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本 v1.0" }
        } finally {
            sites.close()
        }
    }

    @Test
    fun aSkinImportedThroughThePickerIsListedAndApplyingItReplacesTheLayout() {
        // A skin made here: a desktop with one text widget, exported as the app does.
        val skinWidget = WidgetData(type = WidgetType.TEXT, x = -80f, y = -40f, width = 160f, height = 80f, label = "皮肤里的字",
            style = WidgetStyle.defaultFor(WidgetType.TEXT))
        val zip = File(context.cacheDir, "desk.zmskin")
        // exportDesktopSkin is expected to return null when the export succeeds.
        assertNull(runMain {
            SkinRepository.exportDesktopSkin(context, Uri.fromFile(zip), "晚霞", CanvasLayout(LayoutRepository.LAYOUT_VERSION, listOf(skinWidget)),
                "ROUNDED", WallpaperSource.BUILTIN, "")
        })
        val main = start()
        val host = main.host
        host.openSettings()
        host.click("外观与壁纸")
        idle(300)
        host.click("从文件导入主题（.zmskin）")
        // Captures the document picker the button started, so the test can answer it as the user
        // would.
        val pick = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Answers the picker with RESULT_OK and the exported file's Uri, as if that file had been
        // chosen.
        shadowOf(main.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        waitUntil { idle(50); host.findByText("晚霞") != null }

        host.click("应用")
        idle(500)
        // Applying the skin must record a non-empty activeSkinId and switch the wallpaper source
        // to SKIN.
        awaitStored { it.activeSkinId.isNotEmpty() && it.wallpaperSource == WallpaperSource.SKIN }
        // The saved layout must become exactly the skin's one widget, replacing whatever the
        // desktop held.
        waitUntil { idle(100); LayoutRepository.loadLayout(context).widgets.map { it.label } == listOf("皮肤里的字") }
        // Exporting the desktop writes it where the user chose, as a skin that imports back.
        host.click("导出当前桌面为主题（.zmskin）")
        val save = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
        val out = File(context.cacheDir, "out.zmskin")
        // Answers the save dialog with a new file in the cache directory.
        shadowOf(main.get()).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        waitUntil { idle(50); ShadowToast.getTextOfLatestToast() == "桌面皮肤已导出（含布局与壁纸）" }
        // Round trip: importing the exported file yields a skin whose layout holds the same single
        // widget.
        assertEquals(listOf("皮肤里的字"), runMain { SkinRepository.importSkin(context, Uri.fromFile(out)) }.skin!!.layout!!.widgets.map { it.label })
        repeat(2) {
            @Suppress("DEPRECATION") main.get().onBackPressed()
            idle(500)
        }
        // After backing out to the home screen, the applied skin's widget is drawn there.
        assertTrue(host.texts().contains("皮肤里的字"))
    }

    @Test
    fun theOnlineThemeListShowsTheSiteAndInstallingAThemeAddsIt() {
        val root = File(context.cacheDir, "themes")
        // The built-in wallpaper bytes serve as the image in the installable theme built later.
        val png = LauncherRepository.readBuiltinWallpaperBytes(context)!!
        File(root, "assets/themes").mkdirs()
        // An index listing one theme whose sid is "ocean"; the file path below is named after its
        // name field.
        File(root, "themes.json").writeText("""{"themes":[{"name":"Ocean Blue","sid":"ocean","desc":"海","swatches":["#0A84FF"]}]}""")
        // Starts as a file that is not a zip, so the first install must fail.
        val file = File(root, "assets/themes/Ocean Blue.zmskin").apply { writeText("not a zip") }
        val sites = LocalSites().folder("theme-site.example", root)
        try {
            val host = start().host
            host.openSettings()
            host.click("外观与壁纸")
            idle(300)
            host.click("查看网络主题")
            waitUntil { idle(50); host.findByText("Ocean Blue") != null }
            // A broken theme file: the failure is told with its reason, and the button can be tapped again.
            host.click("下载安装")
            // Only the prefix is matched; the specific reason text follows it.
            waitUntil { idle(50); ShadowToast.getTextOfLatestToast()?.startsWith("主题安装失败：皮肤文件损坏") == true }
            // Replaces the broken file with a real zip holding skin.json and the w.png image it
            // names, so the second tap can succeed.
            zipFile(context, "o.zip", mapOf("skin.json" to skinJson("ocean", "Ocean Blue", "w.png"), "w.png" to png)).copyTo(file, overwrite = true)
            host.click("下载安装")
            // Exactly one skin with id "ocean", so the failed first attempt left nothing
            // installed.
            waitUntil { idle(50); SkinRepository.listSkins(context).map { it.id } == listOf("ocean") }
            // Installed, listed as such, and applied.
            waitUntil { idle(50); host.texts().contains("已安装") }
            awaitStored { it.activeSkinId == "ocean" }
        } finally {
            sites.close()
        }
    }

    @Test
    fun theFirstRunGuideShowsOnceAndNotAfterItIsFinished() {
        // Started with the guide enabled; the terms prompt comes first, then the welcome step.
        val first = startMain(guide = true)
        val host = first.host
        agreeToTerms(host)
        assertTrue(host.texts().contains("欢迎使用无疆桌面"))
        // Each step moves on as the user does it: edit mode, the toolbar's settings, the appearance
        // page, the online themes, which end the guide.
        host.hold(host.width / 2f, host.height - 100f)
        assertTrue(host.texts().contains("点击右侧工具栏的「设置」"))
        host.click("设置")
        idle(500)
        assertTrue(host.texts().contains("点击「外观与壁纸」，进入壁纸设置"))
        host.click("外观与壁纸")
        idle(500)
        assertTrue(host.texts().any { it.contains("查看网络主题」") })
        host.click("查看网络主题")
        idle(500)
        // The skip button is gone once the online themes page ends the guide.
        assertFalse(host.texts().contains("跳过引导"))
        awaitStored { it.firstRunGuideDone }
        // The first activity is fully torn down before the second start, so the second start reads
        // only the stored state.
        first.pause().stop().destroy()

        // The next start goes straight to the home screen: the terms were agreed, the guide finished.
        val again = startMain(guide = true)
        idle(1000)
        // No terms prompt: the agreement stored in the first run is honoured.
        assertNull(again.host.findByText("已阅读并同意"))
        assertFalse(again.host.texts().contains("欢迎使用无疆桌面"))
    }
}
