/*
 * End-to-end tests of the desktop pet inside MainActivity: where it is drawn, keeping a drag, tap
 * reactions, voice chat with a local chat-completions server, imported packs, opening apps by
 * name, and stock and news jobs. Before each test, the default zone is set so local time is 15:00
 * and the process-wide engine is cleared. startPet stores the settings, starts the activity and
 * waits for the first decoded frame. waitFor mixes real sleeps with idle, so that IO threads and
 * fake time both move on.
 */
package com.talleto.launcher.pet

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.graphics.asAndroidBitmap
import chat.ChatCompletionsServer
import com.talleto.launcher.MainActivity
import com.talleto.launcher.agreeToTerms
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.host
import com.talleto.launcher.installApp
import com.talleto.launcher.idle
import com.talleto.launcher.runMain
import com.talleto.launcher.startMain
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSpeechRecognizer
import sites.LocalSites
import sites.StockQuote
import sites.StockSites

/** The desktop pet, from MainActivity with the pet switched on. */
@RunWith(RobolectricTestRunner::class)
class PetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The zone in force before the test, put back in restore.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun afternoon() {
        // Local time 15:00: outside the sleep hours and the meal times.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Offset in minutes that turns the current UTC time into 15:00; at UTC 20:30 it is 900 −
        // 1230 = −330, giving UTC−05:30.
        var offset = 15 * 60 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE))
        // Keeps the offset within (−720, 720]; at UTC 02:00, 780 becomes 780 − 1440 = −660, giving
        // UTC−11:00 and 15:00 on the day before.
        if (offset > 12 * 60) offset -= 24 * 60
        if (offset <= -12 * 60) offset += 24 * 60
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)))
        // The engine lives as long as the process; each test is a new start.
        PetEngineHolder.engine = null
        PetEngineHolder.hostKey = null
    }

    @After
    fun restore() = TimeZone.setDefault(zone)

    private fun startPet(settings: suspend () -> Unit = {}): Pair<ActivityController<MainActivity>, PetEngine> {
        // The pet switch and the caller's settings are both written before startMain, so the
        // engine starts with them.
        runMain { LauncherRepository.setPetEnabled(context, true); settings() }
        val main = startMain()
        agreeToTerms(main.host)
        // Ready when the first frame is decoded (off the main thread) and the start's greeting is over.
        waitFor { PetEngineHolder.engine?.frameBmp != null }
        idle(1000)
        return main to PetEngineHolder.engine!!
    }

    /** Waits while the program runs: fake time moves on (frames, delays) and IO work gets real time. */
    private fun waitFor(done: () -> Boolean) {
        // Ten seconds of real time, after which check throws "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The real sleep gives background IO real time; the idle that follows moves fake time.
            Thread.sleep(10)
            idle(50)
        }
    }

    private fun pixel(host: ComposeHost, x: Float, y: Float): Int =
        org.jetbrains.skia.Bitmap.makeFromImage(host.render()).getColor(x.roundToInt(), y.roundToInt())

    /**
     * Centre pixel of the first frame of the named action, decoded the same way the pet's frames
     * are.
     */
    private fun frameColour(e: PetEngine, action: String): Int =
        decodeFrame(context, e.frameSet!!.packs.getValue(action).names[0])!!.asAndroidBitmap().let { it.getPixel(it.width / 2, it.height / 2) }

    /** The actions the pet plays over the next [ms]. */
    private fun actionsOver(e: PetEngine, ms: Int): Set<String> =
        (0 until ms / 20).map { idle(20); e.director.actor.action }.toSet()

    private fun doubleTap(host: ComposeHost, e: PetEngine) {
        val p = e.pose.feetScreen
        // Half the current height above the feet, the body's middle; the two taps have no pause
        // between them, so they form a double tap.
        val y = p.y - e.pose.currentH * 0.5f
        host.tap(p.x, y)
        host.tap(p.x, y)
        idle(100)
    }

    /** A system speech recognizer is there, and the microphone may be used. */
    private fun withRecognizer() {
        val asr = ComponentName("com.example.asr", "com.example.asr.Recognizer")
        // Registers a service that answers the recognition intent, so a speech recognizer can be
        // found.
        shadowOf(context.packageManager).addServiceIfNotPresent(asr)
        shadowOf(context.packageManager).addIntentFilterForService(asr, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun hear(text: String) {
        // The recognizer the app created last; !! throws if none was created.
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()!!
        // Delivers the text as the only recognition candidate.
        shadowOf(recognizer).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
    }

    @Test
    fun petIsDrawnAtItsSavedHomeAndADragIsKept() {
        val (main, e) = startPet { LauncherRepository.setPetBigX(context, 0.3f) }
        val host = main.host
        val feet = e.pose.feetScreen
        // A stored bigX of 0.3 puts the feet at 30% of the screen width, within 2 px.
        assertEquals(0.3f * host.width, feet.x, 2f)
        // The screen pixel at the pet's middle must equal the idle frame's centre pixel.
        assertEquals(frameColour(e, "idle"), pixel(host, feet.x, feet.y - e.pose.currentH / 2))

        host.press(feet.x, feet.y - e.pose.currentH / 2)
        // Ten moves of 12 px each, so the pet is dragged 120 px right from where it was pressed.
        for (i in 1..10) host.move(feet.x + 12f * i, feet.y - e.pose.currentH / 2)
        host.release(feet.x + 120f, feet.y - e.pose.currentH / 2)
        assertTrue(e.pose.bigX > 0.6f)
        // The moved position must reach the store, matching the engine's value exactly.
        waitFor { runMain { LauncherRepository.petBigX(context) } == e.pose.bigX }
    }

    @Test
    fun tapOnTheHeadPlaysTheHeadReaction() {
        val (main, e) = startPet()
        val feet = e.pose.feetScreen
        // 90% of the height above the feet, on the head.
        main.host.tap(feet.x, feet.y - e.pose.currentH * 0.9f)
        assertTrue("tap_head" in actionsOver(e, 1000))
    }

    @Test
    fun doubleTapChatsWithTheCustomAi() {
        ChatCompletionsServer("sk-test").use { ai ->
            withRecognizer()
            val (main, e) = startPet {
                LauncherRepository.setPetAiEnabled(context, true)
                LauncherRepository.setPetAiUrl(context, ai.url)
                LauncherRepository.setPetAiKey(context, "sk-test")
            }
            // The chat must be usable and idle before a double tap can open a session.
            waitFor { e.chat.available() && !e.chat.sessionBusy() }

            doubleTap(main.host, e)
            // The bubble shown when listening starts.
            assertEquals("你说吧~", e.director.bubble)
            hear("跳舞给我看吧")
            waitFor { e.director.bubble == "你说「跳舞给我看吧」" }
            // The server received exactly the heard text as its last message.
            assertEquals("跳舞给我看吧", ai.heard.last())
            assertEquals("dance", e.director.actor.action)
        }
    }

    @Test
    fun withNoKeyTheChatAsksNothing() {
        ChatCompletionsServer("sk-test").use { ai ->
            withRecognizer()
            val (main, e) = startPet {
                LauncherRepository.setPetAiEnabled(context, true)
                LauncherRepository.setPetAiUrl(context, ai.url)
            }
            // No key: a double tap opens no chat; the pet comes out small instead.
            doubleTap(main.host, e)
            // Without a key no recognizer is ever created.
            assertEquals(null, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            idle(3000)
            // After three seconds the pet is in its small form.
            assertTrue(e.director.smallForm)

            // A key taken away while listening: the request is not sent, and the pet says it got stuck.
            runMain { LauncherRepository.setPetAiKey(context, "sk-test") }
            // Gives the stored key time to reach the engine before the double tap.
            idle(500)
            doubleTap(main.host, e)
            // The key is cleared after listening has begun but before anything is heard.
            runMain { LauncherRepository.setPetAiKey(context, "") }
            idle(500)
            hear("你好呀")
            waitFor { e.director.bubble == "哎呀，卡壳了…再问一次" }
            // The server never received the heard text.
            assertTrue(ai.heard.none { it == "你好呀" })
        }
    }

    @Test
    fun importedPackIsListedWornAndDeleted() {
        val (_, e) = startPet()
        val frame = ByteArrayOutputStream().also {
            // An 8 × 16 frame filled with one colour, so any pixel shows that it is the one drawn.
            Bitmap.createBitmap(8, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2040E0.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val zip = File(context.cacheDir, "mypet.zip")
        // A pack folder holding a manifest and a single idle frame.
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("mypet/manifest.json")); z.write("""{"id":"mypet","name":"My Pet"}""".toByteArray())
            z.putNextEntry(ZipEntry("mypet/idle/000.png")); z.write(frame)
        }
        val result = PetPackImporter.importFromUri(context, Uri.fromFile(zip))
        // Success with the manifest's id and name, and a count of one frame.
        assertEquals(PetImportResult.Success("mypet", "My Pet", 1), result)
        // The built-in profiles come first; only the imported one is flagged.
        assertEquals(listOf("debo" to false, "shiro" to false, "mypet" to true), listProfiles(context).map { it.profile.id to it.imported })

        runMain { LauncherRepository.setPetSkin(context, "mypet") }
        waitFor { e.profileId == "mypet" && e.frameBmp != null }
        // (4, 8) is the centre of the 8 × 16 frame.
        assertEquals(0xFF2040E0.toInt(), e.frameBmp!!.asAndroidBitmap().getPixel(4, 8))

        assertTrue(PetPackImporter.deleteImported(context, "mypet"))
        // Deleting leaves only the two built-in profiles.
        assertEquals(listOf("debo", "shiro"), listProfiles(context).map { it.profile.id })
    }

    @Test
    fun petOpensAnAppByName() {
        val calc = installApp("com.example.calc", "计算器")
        val books = installApp("com.example.books", "记账本")
        val ledger = installApp("com.example.ledger", "记账本助手")
        // The icon whose name only contains the asked name comes first; the exact one is opened.
        LayoutRepository.saveLayout(context, CanvasLayout(LayoutRepository.LAYOUT_VERSION, listOf(
            WidgetData(id = "ledger", type = WidgetType.APP, x = -200f, y = 200f, width = 100f, height = 100f,
                label = "记账本助手", packageName = ledger.packageName),
            WidgetData(id = "books", type = WidgetType.APP, x = 100f, y = 200f, width = 100f, height = 100f,
                label = "记账本", packageName = books.packageName))))
        val (main, e) = startPet()
        // An unknown name opens nothing and gives false.
        assertFalse(e.chat.openAppRequest!!("不存在的应用"))
        // No icon on the home screen: the installed app opens at once.
        assertTrue(e.chat.openAppRequest!!("打开计算器"))
        assertEquals(calc, shadowOf(main.get()).nextStartedActivity?.component)
        // Its icon is on the home screen: she goes to it (big, she throws her bear at it), and the
        // app starts when she is done.
        assertTrue(e.chat.openAppRequest!!("记账本"))
        // With an icon present, nothing starts right away.
        assertNull(shadowOf(main.get()).nextStartedActivity)
        // peek leaves the start queued, so the next line can take it.
        waitFor { shadowOf(main.get()).peekNextStartedActivity() != null }
        assertEquals(books, shadowOf(main.get()).nextStartedActivity?.component)
    }

    @Test
    fun stockQuotesComeFromTheQuoteHostAndNewsIsBroadcastOncePerDay() {
        val stocks = StockSites(listOf(StockQuote("600519", "贵州茅台", "1700.00", "1.25")), "2024-01-02")
        stocks.on(LocalSites()).use {
            // Written before start, so the engine finds this marker already set.
            File(context.filesDir, "xz_hello_sent").writeText("1")
            val (_, e) = startPet {
                LauncherRepository.setPetAiXiaozhi(context, true)
                LauncherRepository.setPetAiXiaozhiOta(context, "http://localhost:9/ota/")
                // The code is given with an exchange prefix, but the quote shows only the bare
                // code.
                LauncherRepository.setPetAiStockCodes(context, "SH600519")
            }
            // stockQuoteNow is run on the IO dispatcher, inside runMain.
            val quote = runMain { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { e.chat.stockQuoteNow!!() } }
            assertEquals("贵州茅台(600519) 现价 1700.00 元，涨跌 +1.25%", quote)

            val day = context.getSharedPreferences("pet_ai", Context.MODE_PRIVATE)
            // Today's date in the 15:00 zone as year-month-day; Calendar.MONTH counts from 0,
            // hence the + 1.
            val today = Calendar.getInstance().let { "%04d-%02d-%02d".format(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH)) }
            // The news job records today's date under news_last_day once it has run.
            waitFor { day.getString("news_last_day", null) == today }
        }
    }
}
