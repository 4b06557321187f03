package com.talleto.launcher.dock

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talleto.launcher.agreeToTerms
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.host
import com.talleto.launcher.idle
import com.talleto.launcher.startMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class DockTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun app(id: String, pkg: String) = WidgetData(
        id = id, type = WidgetType.APP, x = 0f, y = 0f, width = 96f, height = 96f, packageName = pkg, label = pkg, style = WidgetStyle.defaultFor(WidgetType.APP),
    )

    private fun installApp(pkg: String): ComponentName {
        val main = ComponentName(pkg, "$pkg.Main")
        val pm = shadowOf(context.packageManager)
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return main
    }

    private fun androidx.activity.compose.ComposeHost.longPress(x: Float, y: Float) {
        press(x, y)
        idle(800)
        release(x, y)
        idle(300)
    }

    @Test
    fun explore() {
        installApp("com.example.notes")
        installApp("com.example.maps")
        val bar = DockBarData(id = "bar", xRatio = 0.1f, yRatio = 0.85f, items = listOf(app("a", "com.example.notes"), app("b", "com.example.maps")))
        LayoutRepository.saveLayout(context, CanvasLayout(LayoutRepository.LAYOUT_VERSION, emptyList(), listOf(bar)))
        val host = startMain().host
        agreeToTerms(host)
        idle(1000)
        host.longPress(360f, 700f)
        host.savePng(File("target/screens/dock-edit.png"))
        // drag a onto b's slot
        host.press(132f, 1386f); idle(16)
        for (i in 1..10) { host.move(132f + 10.8f * i, 1386f); idle(16) }
        host.release(240f, 1386f); idle(500)
        host.savePng(File("target/screens/dock-reordered.png"))
        com.talleto.launcher.waitUntil { LayoutRepository.loadLayout(context).dockBars.single().items.map { it.id } == listOf("b", "a") }
        // tap the bar padding to select it, long-press for its sheet
        host.tap(80f, 1334f); idle(300)
        host.savePng(File("target/screens/dock-selected.png"))
        host.longPress(186f, 1386f)
        host.savePng(File("target/screens/dock-sheet.png"))
        println("TEXTS " + host.texts())
    }
}
