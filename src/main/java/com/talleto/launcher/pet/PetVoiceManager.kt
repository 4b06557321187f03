/*
 * Runs hold-to-talk voice and mood messages between devices that share a room code, over an HTTP
 * JSON relay. Every relay call goes through request, which runs on one background executor and
 * hands the result back on the main looper. Creating or joining a room stores the returned code,
 * fills members and starts a poll loop. The loop fetches messages newer than the saved "after" id
 * every four seconds, then plays each one through the pet or posts a notification. Holding the pet
 * records 16 kHz mono PCM on its own thread while the mood arc picks a recipient or a mood, and
 * release sends either the mood or length-prefixed Opus audio.
 */
package com.talleto.launcher.pet

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 宠物传声（按住说话、配对、心情弧）的管理者。
 *
 *  - 配对：一边「创建配对」从传声中转站拿到 5 位口令，其他人填口令加入，一个房间最多 8 人。
 *  - 按住宠物：开麦录音并展开心情弧；松手把语音（Opus）送进房间，滑到头像 = 只发给TA，
 *    上滑到表情 = 发这个心情。
 *  - 收：每 4 秒向中转站取新消息；桌面在前台时由宠物播给主人听，否则发一条通知。
 *
 * 中转站：HTTPS JSON，见 [RELAY]（/pair/create、/pair/join、/pair/leave、/pair/members、
 * /msg/send、/msg/poll、/avatar）。
 */
class PetVoiceManager(private val context: Context, private val director: PetDirector) {
    /** 打开语音面板（由宿主注入）。 */
    var openSheet: (() -> Unit)? = null
    /** 当前 Activity（申请权限用）。 */
    var activityProvider: (() -> Activity?)? = null

    /** 桌面是否在前台。 */
    @Volatile var foreground = false
        /**
         * Written only by onHostForeground and onHostBackground; deliver reads it to choose
         * between the pet speaking and a system notification.
         */
        private set

    /**
     * Keys used here: name, code, dev, after (highest message id received), notif_asked and
     * arc_guided.
     */
    private val prefs = context.getSharedPreferences("pet_voice", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Relay requests and avatar downloads all run on this single thread, so they are started in
     * the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    /** 语音一条播完再播下一条，同一轮收到几条也不叠在一起。 */
    private val player = Executors.newSingleThreadExecutor()
    /**
     * Holds "<dev>.img" for a member's uploaded avatar (or mine, copied by setMyAvatar) and
     * "local_<dev>.img" for an override chosen on this device.
     */
    private val avatarDir = File(context.filesDir, "voice_avatars").also { it.mkdirs() }

    /** 我的称呼。 */
    val myName = mutableStateOf(prefs.getString("name", "").orEmpty())
    /** 面板里的状态提示。 */
    val sheetTip = mutableStateOf<String?>(null)
    /** 房间口令；空 = 未配对。 */
    val pairCode = mutableStateOf(prefs.getString("code", "").orEmpty())
    /** 房间成员（含我）。 */
    val members = mutableStateOf<List<ArcContact>>(emptyList())
    /** 房间里的消息，旧的在前。 */
    val messages = mutableStateOf<List<VoiceMsg>>(emptyList())
    /** 是否该问一次「开启通知」。 */
    val notifAsk = mutableStateOf(false)

    val paired: Boolean get() = pairCode.value.isNotEmpty()

    /**
     * The device id is created lazily: the first call stores the first 12 characters of a random
     * UUID, and later calls return that stored value.
     */
    fun myDev(): String = prefs.getString("dev", null) ?: UUID.randomUUID().toString().take(12).also {
        prefs.edit().putString("dev", it).apply()
    }

    /**
     * Returns an empty string for a dev that is not in the current member list; callers swap in a
     * fallback such as "TA" or "家人".
     */
    fun nameOf(dev: String): String = members.value.firstOrNull { it.dev == dev }?.name.orEmpty()

    /** 头像文件：本机为该成员换的优先，其次是成员自己上传的；都没有为 null。 */
    fun avatarPathOf(dev: String): String? =
        listOf(File(avatarDir, "local_$dev.img"), File(avatarDir, "$dev.img")).firstOrNull { it.exists() }?.absolutePath

    fun onHostForeground() { foreground = true }

    fun onHostBackground() { foreground = false }

    // ---------------------------------------------------------------- 配对

    fun createPair(name: String, cb: (Boolean, String?) -> Unit) {
        // The name is saved before the request is made, so it persists even if the relay call
        // fails.
        saveName(name)
        // On success enterRoom takes over; on failure the relay's error text goes to both sheetTip
        // and the callback.
        request("/pair/create", JSONObject().put("dev", myDev()).put("name", myName.value)) { r, err ->
            if (r == null) { sheetTip.value = err; cb(false, err); return@request }
            enterRoom(r)
            sheetTip.value = "创建成功！把口令 ${pairCode.value} 告诉家人吧"
            cb(true, null)
        }
    }

    fun joinPair(code: String, name: String, cb: (Boolean, String?) -> Unit) {
        saveName(name)
        // The code is upper-cased, so a code typed in lower case is sent the same way.
        request("/pair/join", JSONObject().put("dev", myDev()).put("name", myName.value).put("code", code.uppercase())) { r, err ->
            if (r == null) { sheetTip.value = err; cb(false, err); return@request }
            enterRoom(r)
            sheetTip.value = "绑定成功！回到桌面按住宠物就能传声了"
            cb(true, null)
        }
    }

    /** 退出房间：本机不再收发。 */
    fun leavePair() {
        val code = pairCode.value
        if (code.isEmpty()) return
        // The reply is ignored, and local state is cleared straight away whether or not the relay
        // answers.
        request("/pair/leave", JSONObject().put("dev", myDev()).put("code", code)) { _, _ -> }
        pairCode.value = ""
        members.value = emptyList()
        messages.value = emptyList()
        // Removing "after" makes the next room poll from id 0.
        prefs.edit().remove("code").remove("after").apply()
        // Drops a queued poll; a poll already in flight checks paired before it reschedules, so
        // the loop ends there.
        main.removeCallbacks(poll)
    }

    fun setMyName(name: String) {
        saveName(name)
        // A rename is pushed by sending join again with the current code; a reply refreshes the
        // members and errors are ignored.
        if (paired) request("/pair/join", JSONObject().put("dev", myDev()).put("name", myName.value).put("code", pairCode.value)) { r, _ ->
            r?.let { readMembers(it) }
        }
    }

    private fun saveName(name: String) {
        // The name is trimmed and cut to 8 characters; for example "  Alice Wonderland " becomes
        // "Alice Wo".
        myName.value = name.trim().take(8)
        prefs.edit().putString("name", myName.value).apply()
    }

    private fun enterRoom(r: JSONObject) {
        pairCode.value = r.optString("code")
        prefs.edit().putString("code", pairCode.value).apply()
        readMembers(r)
        schedulePoll()
        // notifAsk is raised only while notifications are off and acceptNotifAsk has not yet
        // recorded notif_asked.
        if (!PetVoiceNotify.enabled(context) && !prefs.getBoolean("notif_asked", false)) notifAsk.value = true
    }

    private fun refreshMembers() {
        // A null body makes this a GET. It reloads members when a saved room is resumed at
        // construction.
        request("/pair/members?code=${pairCode.value}&dev=${myDev()}", null) { r, _ -> r?.let { readMembers(it) } }
    }

    private fun readMembers(r: JSONObject) {
        // A reply without a "members" array leaves the current list untouched.
        val arr = r.optJSONArray("members") ?: return
        members.value = (0 until arr.length()).map { arr.getJSONObject(it) }.map { m ->
            val dev = m.optString("dev")
            // 成员上传过头像就取回来存成本机文件
            if (m.optBoolean("avatar") && dev != myDev()) io.execute { fetchAvatar(dev) }
            // The path is whichever file exists right now; a download started just above updates
            // this entry later through fetchAvatar.
            ArcContact(dev, m.optString("name"), avatarPathOf(dev).orEmpty())
        }
    }

    // ---------------------------------------------------------------- 头像

    /** 用选好的图片（widget 图片文件名）做我的头像，并上传给房间里的人。 */
    fun setMyAvatar(fileName: String, cb: (String?) -> Unit) {
        // Images are looked up by file name in the app's widget_images folder.
        val src = File(File(context.filesDir, "widget_images"), fileName)
        if (!src.exists()) { cb("没选出图片，再试一次"); return }
        // The local copy happens even when unpaired, so the avatar shows at once; it is uploaded
        // as Base64 in the JSON body only when paired.
        src.copyTo(File(avatarDir, "${myDev()}.img"), overwrite = true)
        if (!paired) { cb(null); return }
        val image = Base64.encodeToString(src.readBytes(), Base64.NO_WRAP)
        request("/avatar", JSONObject().put("code", pairCode.value).put("dev", myDev()).put("image", image)) { r, err ->
            cb(if (r == null) err else null)
        }
    }

    /** 只在本机给某位成员换头像。 */
    fun setLocalAvatar(dev: String, fileName: String, cb: (String?) -> Unit) {
        val src = File(File(context.filesDir, "widget_images"), fileName)
        if (!src.exists()) { cb("没选出图片，再试一次"); return }
        // Writes the local_ override, which avatarPathOf prefers over the member's own upload,
        // then rewrites that member's entry so the UI picks up the path.
        src.copyTo(File(avatarDir, "local_$dev.img"), overwrite = true)
        members.value = members.value.map { if (it.dev == dev) it.copy(avatar = avatarPathOf(dev).orEmpty()) else it }
        cb(null)
    }

    private fun fetchAvatar(dev: String) {
        // Any exception or a status other than 200 yields null, and the method returns without
        // writing a file.
        val bytes = runCatching {
            (URL("$RELAY/avatar/$dev").openConnection() as HttpURLConnection).run {
                connectTimeout = 8000; readTimeout = 15000
                if (responseCode == 200) inputStream.use { it.readBytes() } else null
            }
        }.getOrNull() ?: return
        // This runs on the io thread, while the member list is Compose state and is updated
        // through main.post.
        File(avatarDir, "$dev.img").writeBytes(bytes)
        // If a local_ override exists, avatarPathOf still returns it, so a downloaded avatar shows
        // only when there is no override.
        main.post { members.value = members.value.map { if (it.dev == dev) it.copy(avatar = avatarPathOf(dev).orEmpty()) else it } }
    }

    // ---------------------------------------------------------------- 通知询问

    fun acceptNotifAsk() { prefs.edit().putBoolean("notif_asked", true).apply(); notifAsk.value = false }

    // ---------------------------------------------------------------- 按住宠物：录音 + 心情弧

    @Volatile private var recording = false
    private var recordThread: Thread? = null
    /**
     * The record thread writes and stopRecording reads, and both lock on pcm itself.
     */
    private val pcm = ByteArrayOutputStream()

    /** 长按宠物：没配对就打开面板；配对了就开麦并展开心情弧。 */
    fun onHoldStart(p: Offset) {
        if (!paired) { openSheet?.invoke(); return }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Request code 7002. The hold is abandoned here, so the user has to hold again after
            // granting.
            activityProvider?.invoke()?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 7002)
            director.sayBubble("想传声，先给我麦克风权限哦~")
            return
        }
        // guide is true only for the first arc ever shown; the flag is saved immediately, so later
        // holds skip the guide.
        val guide = !prefs.getBoolean("arc_guided", false)
        if (guide) prefs.edit().putBoolean("arc_guided", true).apply()
        // Members other than me are offered as recipients; recipient starts null, which sends to
        // everyone.
        director.controller?.moodArc?.value = MoodArcUi(p, null, members.value.filter { it.dev != myDev() }, guide = guide)
        startRecording()
    }

    /** 手指移动：落在头像上 = 选收件人，落在表情上 = 选心情。 */
    fun onHoldMove(p: Offset) {
        val arcState = director.controller?.moodArc ?: return
        val arc = arcState.value ?: return
        val dm = context.resources.displayMetrics
        // The hit radius is 36 dp in pixels; at density 3 an item counts as hit within 108 px of
        // its centre.
        val hit = 36f * dm.density
        val mood = moodArcItemCenters(arc.anchor, dm.widthPixels.toFloat(), dm.density).entries
            .firstOrNull { (it.value - p).getDistance() < hit }?.key
        val contact = contactArcCenters(arc.contacts, arc.anchor, dm.widthPixels.toFloat(), dm.density).entries
            .firstOrNull { (it.value - p).getDistance() < hit }?.key
        // selected and selContact track only what the finger is over now, while recipient keeps
        // the last contact touched, so sliding off an avatar still sends to that person.
        arcState.value = arc.copy(selected = mood, selContact = contact, recipient = contact ?: arc.recipient, finger = p)
    }

    /** 松手：选了心情就发心情，否则把这段语音发出去（太短不发）。 */
    fun onHoldEnd(p: Offset) {
        val arcState = director.controller?.moodArc
        val arc = arcState?.value
        // The arc is cleared first, so it closes even when no recording is running.
        arcState?.value = null
        // recording stays false when onHoldStart returned early (unpaired or no permission), so
        // release then does nothing more.
        if (!recording) return
        val audio = stopRecording()
        val to = arc?.recipient.orEmpty()
        val mood = arc?.selected
        // 16 kHz 单声道 16 位：每毫秒 32 字节
        val ms = audio.size / 32
        // A chosen mood wins over the audio. With no mood, clips under 600 ms get a hint bubble
        // and longer ones are encoded and sent.
        when {
            mood != null -> send(to, mood, "", 0)
            ms < 600 -> director.sayBubble("按住我说话，松开就送出去~")
            else -> send(to, "", encode(audio), ms)
        }
        // The envelope flies from the arc anchor only when something was actually sent.
        if (arc != null && (mood != null || ms >= 600)) flyEnvelope(true, arc.anchor)
    }

    private fun startRecording() {
        pcm.reset()
        recording = true
        recordThread = Thread {
            var held: AudioRecord? = null
            try {
                val minBuf = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                val record = AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 7680))
                held = record
                record.startRecording()
                // 1920 bytes = 960 samples = 60 ms per read, the same frame size encode uses.
                val buf = ByteArray(1920)
                // 最长 60 秒
                while (recording && pcm.size() < 16000 * 2 * 60) {
                    val n = record.read(buf, 0, buf.size)
                    // A read error or a zero-length read ends the capture early.
                    if (n <= 0) break
                    synchronized(pcm) { pcm.write(buf, 0, n) }
                }
                record.stop(); record.release()
            } catch (e: Exception) {
                // held lets the catch release a recorder that was created but then failed, for
                // example in startRecording.
                try { held?.release() } catch (_: Exception) {}
                Log.w("PetDebug", "传声录音失败: ${e.message}")
            }
        }.apply { start() }
    }

    private fun stopRecording(): ByteArray {
        // The volatile flag is seen at the record thread's next loop check. join waits at most 500
        // ms, then whatever pcm holds so far is returned.
        recording = false
        recordThread?.join(500)
        return synchronized(pcm) { pcm.toByteArray() }
    }

    /** 16 kHz PCM → 60 ms 一帧的 Opus，每帧前置 2 字节长度，Base64。 */
    private fun encode(audio: ByteArray): String {
        // The encoder is set to 16 kHz mono, VOIP mode, at 24 kbps.
        val enc = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply { bitrate = 24000 }
        val out = ByteArrayOutputStream()
        val frame = ShortArray(960)
        val packet = ByteArray(400)
        var off = 0
        // Only whole 1920-byte frames are encoded; a trailing piece shorter than 60 ms is dropped.
        while (off + 1920 <= audio.size) {
            // Rebuilds each little-endian 16-bit sample: the high byte comes from the odd index
            // and the low byte is masked so its sign doesn't spread. For example, bytes 0x34, 0x12
            // become 0x1234.
            for (i in 0 until 960) frame[i] = ((audio[off + 2 * i + 1].toInt() shl 8) or (audio[off + 2 * i].toInt() and 0xFF)).toShort()
            val n = enc.encode(frame, 0, 960, packet, 0, packet.size)
            // Each frame is written as a 2-byte big-endian length followed by the packet, the same
            // layout play reads.
            out.write(n shr 8); out.write(n and 0xFF); out.write(packet, 0, n)
            off += 1920
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun send(to: String, mood: String, audio: String, ms: Int) {
        // An empty "to" addresses the whole room; a mood message carries empty audio and ms 0.
        val body = JSONObject().put("code", pairCode.value).put("from", myDev()).put("to", to)
            .put("mood", mood).put("audio", audio).put("ms", ms)
        request("/msg/send", body) { r, err ->
            if (r == null) { director.sayBubble(err ?: "没送出去，等会再试"); return@request }
            val who = if (to.isEmpty()) "大家" else nameOf(to).ifEmpty { "TA" }
            director.sayBubble(if (mood.isNotEmpty()) "已把${moodOf(mood)?.label.orEmpty()}送给$who" else "已送给$who")
            // Polls right after a successful send so the sent message shows without waiting;
            // poll.run first removes any queued poll.
            poll.run()
        }
    }

    // ---------------------------------------------------------------- 收消息

    private val poll = object : Runnable {
        override fun run() {
            // Removing queued copies of itself means each run, including direct calls from send or
            // schedulePoll, drops the poll that was already scheduled.
            main.removeCallbacks(this)
            if (!paired) return
            // after is the highest message id already received; 0 fetches from the start.
            val after = prefs.getLong("after", 0L)
            request("/msg/poll?code=${pairCode.value}&dev=${myDev()}&after=$after", null) { r, _ ->
                r?.let { receive(it) }
                // The next poll is scheduled from the reply callback, so the 4 s wait counts from
                // each reply, and failed requests keep the loop going.
                if (paired) main.postDelayed(this, POLL_MS)
            }
        }
    }

    /**
     * This block sits after poll because initializers run in declaration order; placed earlier,
     * schedulePoll would see poll uninitialized.
     */
    init {
        if (paired) { refreshMembers(); schedulePoll() }
    }

    private fun schedulePoll() {
        // Removing first leaves a single queued poll when a room is entered while one is already
        // waiting.
        main.removeCallbacks(poll)
        main.post(poll)
    }

    private fun receive(r: JSONObject) {
        readMembers(r)
        val arr = r.optJSONArray("messages") ?: JSONArray()
        val fresh = (0 until arr.length()).map { arr.getJSONObject(it) }.map { m ->
            val from = m.optString("from")
            VoiceMsg(m.optLong("id"), from, nameOf(from), m.optString("to"), m.optString("mood"), m.optInt("ms"),
                m.optLong("at"), from == myDev(), m.optString("audio"))
        }
        // An empty batch leaves after, messages and delivery untouched.
        if (fresh.isEmpty()) return
        // Saves the largest id received, so the next poll asks only for newer messages.
        prefs.edit().putLong("after", fresh.maxOf { it.id }).apply()
        // Keeps only the newest 200; with 190 held and 15 fresh, the 5 oldest are dropped.
        messages.value = (messages.value + fresh).takeLast(200)
        // My own messages come back from the relay and are listed, but only other people's are
        // delivered.
        fresh.filter { !it.mine }.forEach { deliver(it) }
    }

    /** 别人发来的：桌面在前台由宠物播，不在就发通知。 */
    private fun deliver(m: VoiceMsg) {
        val who = m.name.ifEmpty { "家人" }
        // label is null for any mood id not in MOODS, and such messages take the voice path.
        val label = moodOf(m.mood)?.label
        if (!foreground) {
            // The message id converted to Int is used as the notification id.
            PetVoiceNotify.post(context, m.id.toInt(), "宠物传声", if (label != null) "$who 发来$label" else "$who 传来一段语音")
            return
        }
        flyEnvelope(false, null)
        if (label != null) {
            // If the chat helper is absent or does not return true, the pet falls back to a plain
            // bubble.
            if (director.chat?.moodRelaySpeak(who, label) != true) director.sayBubble("$who 发来$label")
        } else {
            director.sayBubble("$who 传来一段语音")
            play(m)
        }
    }

    /** 播一条语音消息。 */
    fun play(m: VoiceMsg) {
        // Mood-only messages carry no audio and are skipped.
        if (m.audio.isEmpty()) return
        // The single player thread queues clips, so they play one after another.
        player.execute {
            try {
                val data = Base64.decode(m.audio, Base64.NO_WRAP)
                val dec = OpusDecoder(16000, 1)
                val track = AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), 7680), AudioTrack.MODE_STREAM)
                track.play()
                val pcmOut = ShortArray(960)
                var off = 0
                // Walks the frames encode wrote: read a 2-byte big-endian length n, decode the n
                // bytes after it, then advance off by 2 + n.
                while (off + 2 <= data.size) {
                    val n = ((data[off].toInt() and 0xFF) shl 8) or (data[off + 1].toInt() and 0xFF)
                    // Each frame decodes to at most 960 samples (60 ms); a result of 0 or less
                    // writes nothing.
                    val got = dec.decode(data, off + 2, n, pcmOut, 0, 960, false)
                    if (got > 0) track.write(pcmOut, 0, got)
                    off += 2 + n
                }
                track.stop(); track.release()
            } catch (e: Exception) {
                Log.w("PetDebug", "传声播放失败: ${e.message}")
            }
        }
    }

    /** 从本机列表里删掉一条。 */
    fun deleteMsg(m: VoiceMsg) { messages.value = messages.value.filter { it.id != m.id } }

    /** 信封飞行：发出时从起点飞向屏幕上方，收到时从上方落到宠物身边。 */
    private fun flyEnvelope(outbound: Boolean, from: Offset?) {
        // With no controller or envelope state there is no animation.
        val fly = director.controller?.envelopeFly ?: return
        val dm = context.resources.displayMetrics
        val top = Offset(dm.widthPixels / 2f, -40f)
        // Falls back to the screen centre when the pet's hit rectangle is unknown.
        val pet = director.controller?.hitRect?.value?.center ?: Offset(dm.widthPixels / 2f, dm.heightPixels / 2f)
        // An outbound envelope goes from the given point (or the pet) to 40 px above the top
        // centre, and an inbound one goes from there to the pet; either flight lasts 900 ms.
        val flight = EnvelopeFlight(outbound, if (outbound) from ?: pet else top, if (outbound) top else pet,
            SystemClock.elapsedRealtime(), 900L)
        val step = object : Runnable {
            override fun run() {
                fly.value = advanceEnvelope(flight, SystemClock.elapsedRealtime())
                // Re-posts about every 16 ms until the flight state becomes null.
                if (fly.value != null) main.postDelayed(this, 16)
            }
        }
        step.run()
    }

    // ---------------------------------------------------------------- 中转站

    /** 在后台线程请求中转站，结果回到主线程：成功给 JSON，失败给提示语。 */
    private fun request(path: String, body: JSONObject?, cb: (JSONObject?, String?) -> Unit) {
        io.execute {
            val (r, err) = try {
                val conn = (URL(RELAY + path).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 15000
                    if (body != null) {
                        // A body turns the call into a JSON POST; without one the default GET is
                        // used.
                        requestMethod = "POST"; doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                }
                val code = conn.responseCode
                // Error statuses are read from errorStream so the relay's JSON error can be shown;
                // a missing stream gives empty text.
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                val json = runCatching { JSONObject(text) }.getOrNull()
                // Success needs both a 2xx status and parseable JSON. Otherwise the relay's
                // "error" field is used, or a message with the status code.
                if (code in 200..299 && json != null) json to null
                else null to (json?.optString("error")?.takeIf { it.isNotEmpty() } ?: "传声服务出错了（$code）")
            } catch (e: Exception) {
                // Every exception, such as a timeout or an unreachable host, maps to the same
                // network hint.
                null to "连不上传声服务，检查一下网络~"
            }
            // Callbacks run on the main thread, so they can write Compose state directly.
            main.post { cb(r, err) }
        }
    }

    /** 心情标签的表情与文字。 */
    data class Mood(val emoji: String, val label: String)

    companion object {
        /** 传声中转站。 */
        const val RELAY = "https://petvoice.example"
        private const val POLL_MS = 4000L
        /**
         * The keys are the mood ids sent in the "mood" field; moodOf returns null for any other
         * id.
         */
        private val MOODS = mapOf(
            "kaixin" to Mood("😄", "开心"),
            "shy" to Mood("😳", "害羞"),
            "tietie" to Mood("🤗", "贴贴"),
            "kiss" to Mood("😘", "亲亲"),
            "pat" to Mood("🫶", "摸摸头"),
        )

        fun moodOf(id: String): Mood? = MOODS[id]
    }
}
