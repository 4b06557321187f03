/*
 * Drives the launcher's finding features under Robolectric: the app drawer with its shortcut menu
 * and index bar, global search, the contacts panel and the recycle bin. Each end-to-end test saves
 * a layout whose one widget covers the canvas origin, starts the activity, agrees to the terms and
 * taps the screen centre to open that widget. Results are read from started intents, the Android
 * view tree, and the repositories' files and flows.
 */
package com.talleto.launcher.canvas

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.compose.ui.semantics.SemanticsActions
import com.talleto.launcher.agreeToTerms
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetAction
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetEvents
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.host
import com.talleto.launcher.idle
import com.talleto.launcher.installApp
import com.talleto.launcher.startMain
import com.talleto.launcher.waitUntil
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FindingTest {
    private val context = RuntimeEnvironment.getApplication()

    /** One widget of [type] centred on the canvas origin, which starts at the centre of the screen. */
    private fun centred(type: WidgetType, label: String? = null, events: WidgetEvents? = null) = WidgetData(
        type = type, x = -100f, y = -60f, width = 200f, height = 120f, label = label, events = events,
        style = WidgetStyle.defaultFor(type),
    )

    /**
     * Replaces the whole saved canvas, so each test starts from exactly these widgets.
     */
    private fun saveLayout(vararg widgets: WidgetData) =
        LayoutRepository.saveLayout(context, CanvasLayout(LayoutRepository.LAYOUT_VERSION, widgets.toList()))

    /** The Android view showing [text] in the activity's view tree (the drawer's list is one). */
    private fun Activity.viewWithText(text: String): View? {
        // Depth-first search that returns the first shown TextView whose text equals the string;
        // hidden matches are skipped, so a closed drawer yields null.
        fun find(v: View): View? = when {
            v is TextView && v.text == text && v.isShown -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(window.decorView)
    }

    @Test
    fun drawerListsAppsAndATappedAppStarts() {
        installApp("com.example.chrome", "Chrome")
        val weixin = installApp("com.example.weixin", "微信")
        val scan = Intent("com.example.weixin.SCAN").setPackage(weixin.packageName)
        // Host permission plus a dynamic shortcut built in the app's own package context gives the
        // drawer's long-press menu a "扫一扫" entry that starts the scan intent.
        shadowOf(context.getSystemService(LauncherApps::class.java)).apply {
            setHasShortcutHostPermission(true)
            addDynamicShortcut(ShortcutInfo.Builder(context.createPackageContext(weixin.packageName, 0), "scan")
                .setShortLabel("扫一扫").setIntent(scan).build())
        }
        saveLayout(centred(WidgetType.DRAWER, "抽屉"))
        val controller = startMain()
        val host = controller.host
        agreeToTerms(host)
        host.tap(host.width / 2f, host.height / 2f)
        idle(600)
        val activity = controller.get()
        // A "W" header for 微信 means Chinese labels are sectioned under a Latin letter.
        assertNotNull(activity.viewWithText("W"))
        val cell = activity.viewWithText("微信")!!.parent as View
        // A long press opens the app's menu: shortcuts, add to desktop, app info, uninstall.
        assertTrue(cell.performLongClick())
        idle(300)
        host.click("扫一扫")
        idle(300)
        // nextStartedActivity also removes the intent it returns, so each later check sees only
        // later starts.
        assertEquals(scan.action, shadowOf(context).nextStartedActivity?.action)
        assertTrue(cell.performLongClick())
        idle(300)
        assertNotNull(host.findByText("添加到桌面"))
        host.click("应用信息")
        idle(300)
        val details = shadowOf(context).nextStartedActivity
        // App info opens the system details screen with the app's package: URI, compared as one
        // pair.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.example.weixin", details.action to details.dataString)
        assertEquals(null, host.findByText("卸载"))
        assertTrue(cell.performClick())
        idle(500)
        assertEquals(weixin, shadowOf(context).nextStartedActivity?.component)
        // The app goes first in the recent list, and the drawer has closed.
        waitUntil { runBlocking { LauncherRepository.recentAppsFlow(context).first() }.firstOrNull() == weixin.packageName }
        assertEquals(null, activity.viewWithText("Chrome"))
    }

    @Test
    fun theIndexBarScrollsToALetterAfterTheAppListChanged() {
        // Sixteen apps per letter make each group long enough that M has to be scrolled to.
        fun installGroup(letter: Char) = (1..16).forEach { installApp("com.example.$letter$it", "${letter}app$it") }
        installGroup('B')
        installGroup('M')
        installApp("com.example.weixin", "微信")
        saveLayout(centred(WidgetType.DRAWER, "抽屉"))
        val controller = startMain()
        val host = controller.host
        agreeToTerms(host)
        host.tap(host.width / 2f, host.height / 2f)
        val activity = controller.get()
        // The list loads off the main thread; frames pass while it does.
        waitUntil { idle(50); activity.viewWithText("B") != null }
        // Apps installed while the drawer is open: an A group now stands first.
        installGroup('A')
        waitUntil { idle(50); activity.viewWithText("A") != null }
        val list = activity.viewWithText("A")!!.parent as ListView
        val area = list.parent as View
        val at = IntArray(2).also { area.getLocationInWindow(it) }
        // The bar: 44 dp at the right, 10 dp in from top and bottom, 24 dp padding, letters A B M W.
        val dp = activity.resources.displayMetrics.density
        val barH = area.height - 20 * dp
        // x is the middle of the 44 dp bar; y skips the margin and padding, then goes 2.5 slots
        // into a band of barH minus 48 dp shared by four letters, which is the middle of M's slot.
        // With an area 600 px high at density 1: barH 580, band 532, slot 133, so the tap lands 34
        // + 332.5 = 366.5 px below the area's top.
        host.tap(at[0] + area.width - 22 * dp, at[1] + 10 * dp + 24 * dp + 2.5f * (barH - 48 * dp) / 4)
        idle(300)
        // The letter's header is the first row below the list's top padding.
        val top = (0 until list.childCount).map { list.getChildAt(it) }.first { it.top >= list.paddingTop }
        assertEquals("M", (top as TextView).text)
    }

    @Test
    fun globalSearchFindsAppsByPinyinAndSearchesTheWebInTheChosenBrowser() {
        installApp("com.example.weixin", "微信")
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        shadowOf(context.packageManager).addActivityIfNotPresent(browser)
        // A VIEW filter for https makes the browser a valid target for the web search.
        shadowOf(context.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        saveLayout(centred(WidgetType.GLOBAL_SEARCH).copy(searchEngine = "bing", browserPkg = browser.packageName))
        val host = startMain().host
        agreeToTerms(host)
        host.tap(host.width / 2f, host.height / 2f)
        idle(600)

        // "weix" finding 微信 means labels are matched by their pinyin as well as their text.
        host.typeText("weix")
        idle(300)
        assertNotNull(host.findByText("微信"))

        host.typeText("猫 咪")
        idle(100)
        // Invoking the field's IME action stands for pressing the keyboard's search key.
        val field = host.nodes().first { SemanticsActions.OnImeAction in it.config }
        field.config[SemanticsActions.OnImeAction].action!!.invoke()
        idle(300)
        val started = shadowOf(context).nextStartedActivity!!
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The query is form-encoded, UTF-8 bytes as percent escapes and the space as '+', under
        // the engine set in searchEngine.
        assertEquals("https://www.bing.com/search?q=%E7%8C%AB+%E5%92%AA", started.dataString)
        assertEquals(browser.packageName, started.`package`)
    }

    @Test
    fun searchInputThatLooksLikeAnAddressOpensIt() {
        // Input with a dot and no spaces is trimmed and taken as an address with https added; an
        // explicit http scheme is kept; input with a space is searched, and an unknown engine name
        // falls back to the Baidu URL.
        assertEquals("https://example.com/a", buildSearchTargetUrl(" example.com/a ", "google"))
        assertEquals("http://x.org", buildSearchTargetUrl("http://x.org", "google"))
        assertEquals("https://www.baidu.com/s?wd=example+com", buildSearchTargetUrl("example com", "unknown"))
    }

    /** The contacts the system provider holds here: id, name and number. */
    class ContactsProvider : ContentProvider() {
        private val people = listOf(Triple(1L, "张三", "10086"), Triple(2L, "Alice", "10010"))
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? =
            when (uri) {
                // Rows hold id, a lookup key built from the id, and the name, so the panel's
                // projection must list three columns in that order or MatrixCursor.addRow throws.
                ContactsContract.Contacts.CONTENT_URI -> MatrixCursor(projection).apply {
                    people.forEach { (id, name) -> addRow(arrayOf<Any>(id, "key$id", name)) }
                }
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI -> MatrixCursor(projection).apply {
                    // Phone rows match the first selection argument as the contact id and hold the
                    // number alone.
                    people.filter { it.first.toString() == args?.firstOrNull() }.forEach { addRow(arrayOf(it.third)) }
                }
                else -> null
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun contactsPanelAsksForThePermissionThenListsContactsAndDialsOne() {
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        saveLayout(centred(WidgetType.CONTACTS, "通讯录"))
        val controller = startMain()
        val host = controller.host
        agreeToTerms(host)
        // The start's permission self-check names the contacts first; not now.
        host.click("暂不")
        idle(300)
        host.tap(host.width / 2f, host.height / 2f)
        idle(300)
        val activity = controller.get()
        // Without the permission the panel asks for it; the user grants it.
        assertNotNull(host.findByText("去授权"))
        // The RequestPermission contract starts the request as an activity for result, listing
        // only READ_CONTACTS.
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), ask.intent.getStringArrayExtra(RequestPermission.EXTRA_PERMISSIONS)?.toList())
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The shadow grants the permission before the granted result is delivered, so later
        // permission checks pass too.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, Intent().putExtra(
            RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        // Cleared so the dial intent below is the next started activity.
        shadowOf(context).clearNextStartedActivities()
        // The list loads off the main thread; frames pass while it does.
        waitUntil { idle(50); activity.viewWithText("张三") != null }
        assertNotNull(activity.viewWithText("Z"))

        (activity.viewWithText("张三")!!.parent as View).performClick()
        idle(500)
        val call = activity.window.decorView.findViewsWithText("拨打电话")
        call.single().performClick()
        waitUntil { shadowOf(context).peekNextStartedActivity() != null }
        val dial = shadowOf(context).nextStartedActivity
        // The dialed number comes from the phone query for 张三's id, 1.
        assertEquals(Intent.ACTION_DIAL to "tel:10086", dial.action to dial.dataString)

        activity.window.decorView.findViewsWithText("收藏").single().performClick()
        idle(500)
        assertNotNull(activity.viewWithText(FAVORITES_SECTION_HEADER))
    }

    /**
     * Taking one argument, calls resolve here rather than to View's three-argument member; hidden
     * views are dropped.
     */
    private fun View.findViewsWithText(description: String) =
        ArrayList<View>().also { findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            .filter { it.isShown }

    @Test
    fun recycleBinRestoresOneWidgetAndDeletesAnotherWithItsImage() {
        // The picture widget refers to this file by its name only.
        val image = File(context.filesDir, "widget_images/note.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        // y = -200 with height 120 puts the note's bottom at -80, above the button's -60..60, so a
        // restore to its old place lands in the screen's upper half.
        val note = centred(WidgetType.BUTTON, "便签").copy(y = -200f)
        val picture = centred(WidgetType.IMAGE, "照片").copy(imageFileName = image.name)
        val now = System.currentTimeMillis()
        LayoutRepository.saveRecycleBin(context, listOf(RecycleBinEntry(note, now), RecycleBinEntry(picture, now)))
        saveLayout(centred(WidgetType.BUTTON, "回收站", WidgetEvents(tap = WidgetAction("LAUNCHER", "OPEN_RECYCLE"))))
        val host = startMain().host
        agreeToTerms(host)
        host.tap(host.width / 2f, host.height / 2f)
        idle(300)
        assertNotNull(host.findByText("2 项 · 保留 7 天"))

        // This "删除" is expected to remove the picture for good, since its image file is what
        // vanishes, and the following "恢复" to restore the note.
        host.click("删除")
        idle(300)
        waitUntil { !image.exists() }
        host.click("恢复")
        idle(300)
        assertNotNull(host.findByText("回收站是空的"))
        host.click("关闭")
        idle(500)
        // Back on the canvas, above the button, where it was when it was deleted.
        assertTrue(host.findByText("便签")!!.boundsInRoot.bottom in 0f..host.height / 2f)
        // Both files are written asynchronously after the panel closes, so each is polled.
        waitUntil { LayoutRepository.loadRecycleBin(context).isEmpty() }
        waitUntil { LayoutRepository.loadLayout(context).widgets.any { it.id == note.id } }
        assertFalse(image.exists())
    }
}
