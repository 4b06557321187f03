package com.talleto.launcher.pet

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.talleto.launcher.MainActivity
import com.talleto.launcher.agreeToTerms
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.hold
import com.talleto.launcher.host
import com.talleto.launcher.idle
import com.talleto.launcher.runMain
import com.talleto.launcher.startMain
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNetworkCapabilities
import sites.LocalSites
import sites.PetVoiceSite
import xiaozhi.McpHub
import xiaozhi.XiaozhiServer

/** The Xiaozhi voice assistant, from MainActivity with the pet and Xiaozhi switched on. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val played = CopyOnWriteArrayList<Int>()
    private val track = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played += data.size }

    @Before
    fun devices() {
        PetEngineHolder.engine = null
        PetEngineHolder.hostKey = null
        ShadowAudioTrack.addAudioDataListener(track)
        // The phone's Opus encoder (MediaCodec audio/opus): 60 ms of 16 kHz PCM in, one Opus frame out.
        val opus = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        ShadowMediaCodec.addEncoder("audio/opus", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            val pcm = ShortArray(input.remaining() / 2) { (input.get().toInt() and 0xFF or (input.get().toInt() shl 8)).toShort() }
            if (pcm.size == 960) output.put(ByteArray(400).let { it.copyOf(opus.encode(pcm, 0, 960, it, 0, 400)) })
        })
    }

    @After
    fun release() {
        ShadowAudioTrack.removeAudioDataListener(track)
        ShadowMediaCodec.clearCodecs()
        ShadowAudioRecord.clearSource()
    }

    private fun startPet(server: XiaozhiServer?): Pair<ActivityController<MainActivity>, PetEngine> {
        runMain {
            LauncherRepository.setPetEnabled(context, true)
            if (server != null) {
                LauncherRepository.setPetAiXiaozhi(context, true)
                LauncherRepository.setPetAiXiaozhiOta(context, server.otaUrl)
                // No daily news over the session: what the server hears is the test's.
                LauncherRepository.setPetAiNewsEnabled(context, false)
            }
        }
        val main = startMain()
        agreeToTerms(main.host)
        waitFor { PetEngineHolder.engine?.frameBmp != null }
        return main to PetEngineHolder.engine!!
    }

    /**
     * Waits while the program runs: fake time moves on (frames, delays) and the servers get real time.
     * Each fake second draws the pet's frames, which takes a slow machine some real seconds.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 90_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle(50)
        }
    }

    @Test
    fun bindingEndsAfterTwoCodeLessOtaReplies() {
        XiaozhiServer().use { server ->
            startPet(server)
            waitFor { server.otaReplies.any { it != null } }
            val code = server.otaReplies.first { it != null }!!
            idle(20_000)
            assertTrue(server.heard.isEmpty())

            // The code is entered on the console: the next OTA reply carries none, yet one is not enough.
            assertTrue(server.activate(code))
            waitFor { server.otaReplies.count { it == null } == 1 }
            idle(1000)
            assertTrue(server.heard.isEmpty())
            // The second code-less reply ends the binding: the pet is taught its names.
            waitFor { server.heard.isNotEmpty() }
            assertEquals("请记住我叫主人，你叫小雪", server.heard.first())
            assertTrue(server.otaReplies.takeLastWhile { it == null }.size >= 2)
        }
    }

    /** One-tap setup: when the console shows its code modal, the guide fetches a code then and fills it in. */
    @Test
    fun theGuidesCodeModalGetsACodeFetchedThen() {
        // The phone is online.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        XiaozhiServer().use { server ->
            val main = startPet(server).first
            val host = main.host
            // Edit mode, the toolbar's settings, the pet's page.
            host.hold(30f, host.height / 2f)
            host.click("设置")
            idle(500)
            host.click("桌面宠物")
            idle(300)
            host.click("开始一键配置")
            waitFor { host.findByText("确定") != null }
            host.click("确定")
            fun webIn(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webIn(g.getChildAt(it)) } }
            waitFor { webIn(main.get().window.decorView) != null }
            val web = shadowOf(webIn(main.get().window.decorView))
            val replies = server.otaReplies.size
            val bridge = web.getJavascriptInterface("XiaozhiGuide")
            bridge.javaClass.getMethod("onPhase", String::class.java).invoke(bridge, "codeModal")
            waitFor { web.lastEvaluatedJavascript?.startsWith("if (window.__xzSetCode)") == true }
            val code = server.otaReplies.drop(replies).first { it != null }
            assertEquals("if (window.__xzSetCode) window.__xzSetCode(\"$code\");", web.lastEvaluatedJavascript)
        }
    }

    /** The bind check's client and the pet's read the identity of a fresh install at the same moment. */
    @Test
    fun twoClientsReadingAtOnceShareOneMac() {
        val barrier = CyclicBarrier(2)
        val pool = Executors.newFixedThreadPool(2)
        val macs = List(2) { XiaozhiClient(context) }.map { c -> pool.submit<String> { barrier.await(); c.mac } }.map { it.get() }
        pool.shutdown()
        assertEquals(macs[0], macs[1])
    }

    @Test
    fun theSessionSpeaksEachReplyAndHearsTheMicrophone() = XiaozhiServer(wsVersion = 3).use(::speaksAndHears)

    /** The same session with its messages over MQTT (TLS) and its audio over UDP. */
    @Test
    fun theMqttSessionSpeaksAndHearsOverUdp() = XiaozhiServer(mqtt = true).use(::speaksAndHears)

    /** A device bound before, its names taught: coming home it only greets. */
    private fun bound(server: XiaozhiServer) {
        server.bind(XiaozhiClient(context).mac)
        File(context.filesDir, "xz_names_sent").writeText("1")
        File(context.filesDir, "xz_teach_sent").writeText("1")
    }

    @Test
    fun anMqttHelloAnswerWithoutItsUdpBlockIsNoSession() {
        XiaozhiServer(mqtt = true).use { server ->
            server.udpInHello = false
            bound(server)
            startPet(server)
            waitFor { ShadowLog.getLogsForTag("PetDebug").any { it.msg == "小智: 小智服务没应答（hello 超时）" } }
            assertTrue(server.heard.isEmpty())
        }
    }

    private fun speaksAndHears(server: XiaozhiServer) {
        bound(server)
        val (main, e) = startPet(server)

        // The greeting goes out as a detect text; its reply is the bubble and the sound.
        waitFor { e.director.bubble == "你说「跟我打个招呼吧」" }
        assertEquals(listOf("跟我打个招呼吧"), server.heard)
        waitFor { File(context.filesDir, "xz_hello_sent").exists() }
        assertTrue(played.sum() > 0)
        // The session's tools were asked for and listed.
        assertEquals(listOf("pet_owner_note", "pet_control", "open_app", "stock_quote"), server.tools.last())

        // A double tap opens the chat: the microphone hears 1.2 s of voice, then quiet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(buf: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until len / 2) {
                    val s = if (t < 16000 * 12 / 10) (sin(2 * PI * 300 * t / 16000.0) * 6000).toInt() else 0
                    buf[off + 2 * i] = s.toByte(); buf[off + 2 * i + 1] = (s shr 8).toByte()
                    t++
                }
                return len
            }
        })
        played.clear()
        val p = e.pose.feetScreen
        main.host.tap(p.x, p.y - e.pose.currentH * 0.5f)
        main.host.tap(p.x, p.y - e.pose.currentH * 0.5f)
        waitFor { e.director.bubble.startsWith("听到你说了") }
        assertTrue(server.voicedIn >= 15)
        waitFor { played.sum() > 0 }
    }

    @Test
    fun theMcpEndpointOpensAnAppAndRefusesAnUnknownMethod() {
        val calc = ComponentName("com.example.calc", "com.example.calc.Main")
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = calc.packageName
            applicationInfo = ApplicationInfo().apply { packageName = calc.packageName; nonLocalizedLabel = "计算器" }
        })
        shadowOf(context.packageManager).addActivityIfNotPresent(calc)
        shadowOf(context.packageManager).addIntentFilterForActivity(calc,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        XiaozhiServer().use { server ->
            McpHub("tk1").use { hub ->
                runMain { LauncherRepository.setPetAiMcpEndpoint(context, hub.url) }
                val (main, _) = startPet(server)
                waitFor { hub.connected }
                // The hub's calls wait for answers the program gives on the main thread.
                fun call(method: String, params: JSONObject = JSONObject()): JSONObject {
                    val answer = Executors.newSingleThreadExecutor().submit<JSONObject> { hub.call(method, params) }
                    waitFor { answer.isDone }
                    return answer.get()
                }
                assertEquals("boundless-pet", call("initialize").getJSONObject("result").getJSONObject("serverInfo").getString("name"))
                hub.notify("notifications/initialized")
                waitFor { "notifications/tools/list_changed" in hub.notices }
                assertEquals("open_app", call("tools/list").getJSONObject("result").getJSONArray("tools").getJSONObject(0).getString("name"))

                val opened = call("tools/call", JSONObject().put("name", "open_app").put("arguments", JSONObject().put("app", "计算器")))
                assertEquals("正在打开：计算器", opened.getJSONObject("result").getJSONArray("content").getJSONObject(0).getString("text"))
                assertEquals(calc, shadowOf(main.get()).nextStartedActivity?.component)

                assertEquals(-32601, call("resources/list").getJSONObject("error").getInt("code"))
            }
        }
    }

    @Test
    fun pairingThenHoldingThePetSendsVoiceAndAMoodComesBack() {
        val relay = PetVoiceSite()
        LocalSites().host("petvoice.example", relay).use {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(buf: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                    Thread.sleep(20)
                    for (i in 0 until len / 2) { val s = (sin(i * 0.2) * 5000).toInt(); buf[off + 2 * i] = s.toByte(); buf[off + 2 * i + 1] = (s shr 8).toByte() }
                    return len
                }
            })
            val (main, e) = startPet(null)
            val host = main.host
            var p = e.pose.feetScreen.let { it.copy(y = it.y - e.pose.currentH * 0.5f) }

            // Unpaired, holding the pet opens the voice sheet; there a room is created.
            host.press(p.x, p.y); idle(800); host.release(p.x, p.y); idle(300)
            host.typeText("小王")
            host.click("创建传声配对")
            waitFor { e.voice.paired }
            val code = e.voice.pairCode.value
            waitFor { host.findByText("创建成功！把口令 $code 告诉家人吧") != null }
            val room = relay.rooms.getValue(code)
            assertEquals(listOf("小王"), room.members.values.map { it.name })
            host.click("关闭"); idle(300)

            // Mum joins from her phone; holding the pet records and sends to the room.
            room.members["mum"] = PetVoiceSite.Member("mum", "妈妈")
            waitFor { e.voice.members.value.size == 2 }
            p = e.pose.feetScreen.let { it.copy(y = it.y - e.pose.currentH * 0.5f) }
            host.press(p.x, p.y); idle(800)
            assertEquals(listOf("妈妈"), e.director.controller!!.moodArc.value!!.contacts.map { it.name })
            Thread.sleep(1200)
            host.release(p.x, p.y)
            waitFor { room.messages.isNotEmpty() }
            assertTrue(room.messages[0].getInt("ms") >= 600 && room.messages[0].getString("audio").isNotEmpty())
            waitFor { e.director.bubble == "已送给大家" }

            // Mum sends a kiss: it arrives with the next poll and the pet passes it on.
            room.messages += JSONObject().put("id", 99).put("from", "mum").put("to", "").put("mood", "kiss")
                .put("audio", "").put("ms", 0).put("at", System.currentTimeMillis())
            waitFor { e.director.bubble == "妈妈 发来亲亲" }
        }
    }
}
