// Stand-in for the pet-voice relay (petvoice.example, served through LocalSites): rooms of at most 8
// devices under a 5-character code, their names and avatars, and the voice and mood messages sent in a
// room. POST /pair/create {dev, name} -> {code, members}; POST /pair/join {dev, name, code} (also renames);
// POST /pair/leave {dev, code}; GET /pair/members?code&dev; POST /msg/send {code, from, to, mood, audio,
// ms} -> {id, at}; GET /msg/poll?code&dev&after -> {members, messages (to all or to dev, id > after)};
// POST /avatar {code, dev, image(base64)}; GET /avatar/<dev>. Errors carry {error} in Chinese.
package sites

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class PetVoiceSite : HttpHandler {
    class Member(val dev: String, @Volatile var name: String, @Volatile var avatar: ByteArray? = null)
    class Room(val code: String) {
        val members = LinkedHashMap<String, Member>()
        val messages = ArrayList<JSONObject>()
    }

    val rooms = ConcurrentHashMap<String, Room>()
    private val ids = AtomicLong()

    override fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            synchronized(this) { route(ex) }
        } catch (e: Exception) {
            400 to JSONObject().put("error", "请求不对：${e.message}")
        }
        if (reply == null) return
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, JSONObject?> {
        val path = ex.requestURI.path
        val q = ex.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else JSONObject()
        fun room(code: String, dev: String): Room? = rooms[code.uppercase()]?.takeIf { dev in it.members }
        return when {
            path == "/pair/create" -> {
                var code: String
                do { code = (1..5).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") } while (rooms.containsKey(code))
                val r = Room(code).also { rooms[code] = it }
                r.members[body.getString("dev")] = Member(body.getString("dev"), body.optString("name"))
                200 to roomJson(r)
            }
            path == "/pair/join" -> {
                val r = rooms[body.getString("code").uppercase()] ?: return 404 to JSONObject().put("error", "口令不对，再核对一下")
                val dev = body.getString("dev")
                val m = r.members[dev]
                if (m != null) m.name = body.optString("name")
                else if (r.members.size >= 8) return 409 to JSONObject().put("error", "这个传声房间已满 8 人")
                else r.members[dev] = Member(dev, body.optString("name"))
                200 to roomJson(r)
            }
            path == "/pair/leave" -> {
                room(body.getString("code"), body.getString("dev"))?.members?.remove(body.getString("dev"))
                200 to JSONObject()
            }
            path == "/pair/members" -> {
                val r = room(q["code"].orEmpty(), q["dev"].orEmpty()) ?: return 404 to JSONObject().put("error", "不在这个房间里")
                200 to roomJson(r)
            }
            path == "/msg/send" -> {
                val from = body.getString("from")
                val r = room(body.getString("code"), from) ?: return 404 to JSONObject().put("error", "不在这个房间里")
                val to = body.optString("to")
                if (to.isNotEmpty() && to !in r.members) return 404 to JSONObject().put("error", "TA 已不在房间里")
                val m = JSONObject().put("id", ids.incrementAndGet()).put("from", from).put("to", to)
                    .put("mood", body.optString("mood")).put("audio", body.optString("audio")).put("ms", body.optInt("ms"))
                    .put("at", System.currentTimeMillis())
                r.messages += m
                200 to JSONObject().put("id", m.getLong("id")).put("at", m.getLong("at"))
            }
            path == "/msg/poll" -> {
                val dev = q["dev"].orEmpty()
                val r = room(q["code"].orEmpty(), dev) ?: return 404 to JSONObject().put("error", "不在这个房间里")
                val after = q["after"]?.toLongOrNull() ?: 0L
                val list = r.messages.filter { it.getLong("id") > after && (it.getString("to").isEmpty() || it.getString("to") == dev || it.getString("from") == dev) }
                200 to roomJson(r).put("messages", JSONArray(list))
            }
            path == "/avatar" -> {
                val r = room(body.getString("code"), body.getString("dev")) ?: return 404 to JSONObject().put("error", "不在这个房间里")
                r.members.getValue(body.getString("dev")).avatar = Base64.getDecoder().decode(body.getString("image"))
                200 to JSONObject()
            }
            path.startsWith("/avatar/") -> {
                val img = rooms.values.firstNotNullOfOrNull { it.members[path.removePrefix("/avatar/")]?.avatar }
                    ?: return 404 to JSONObject().put("error", "没有头像")
                ex.sendResponseHeaders(200, img.size.toLong())
                ex.responseBody.use { it.write(img) }
                200 to null
            }
            else -> 404 to JSONObject().put("error", "没有这个接口")
        }
    }

    private fun roomJson(r: Room) = JSONObject().put("code", r.code).put("members", JSONArray(r.members.values.map {
        JSONObject().put("dev", it.dev).put("name", it.name).put("avatar", it.avatar != null)
    }))
}
