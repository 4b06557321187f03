package com.talleto.launcher.pet

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** 内置宠物包在 assets 下的根目录。 */
private const val ASSETS_ROOT = "pet_frames"

const val FILE_FRAME_PREFIX = "pets://" // 导入包帧名前缀：其后为相对 importedPetsRoot 的路径

/** 导入包根目录（filesDir/pets）。 */
fun importedPetsRoot(context: Context): File = File(context.filesDir, "pets")

/** 解析 manifest.json：json 为 null 或整体解析失败时返回只带 id 的默认 profile，
 * 各可选段单独解析失败时回落该段默认值。 */
fun parseProfile(dirName: String, json: String?): PetProfile {
    if (json == null) {
        return PetProfile(dirName)
    }
    return try {
        val o = JSONObject(json)
        // Each actions entry may be an object or a plain string. An object contributes its name
        // field (an empty string when that field is absent), and a string entry is taken as is.
        val actions = buildList {
            val arr = o.optJSONArray("actions")
            if (arr != null) for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i)
                add(e?.optString("name") ?: arr.optString(i))
            }
        }
        val p = o.optJSONObject("persona")
        // Numeric fields are clamped rather than rejected: bigH 1.5 becomes 1.0, and smallH 50
        // becomes 80.
        PetProfile(
            id = o.optString("id", dirName),
            name = o.optString("name", dirName),
            bigH = o.optDouble("bigH", 0.62).toFloat().coerceIn(0.2f, 1f),
            smallH = o.optDouble("smallH", 450.0).toFloat().coerceIn(80f, 2000f),
            handH = o.optDouble("handH", 0.64).toFloat().coerceIn(0.3f, 0.9f),
            facing = o.optString("facing", "left"),
            norm = o.optDouble("norm", 1.0).toFloat().coerceIn(0.5f, 4f),
            actions = actions,
            persona = try {
                // Blank or absent char falls back to the built-in description, and style is cut to
                // 80 characters.
                PetPersona(
                    p?.optString("char")?.takeIf { it.isNotBlank() } ?: "银白长发少女",
                    p?.optString("style")?.take(80) ?: ""
                )
            } catch (_: Throwable) {
                PetPersona()
            },
            actionMeta = try {
                // Metadata comes from the actionMeta object first and then from object entries in
                // actions. Because put overwrites, a name present in both ends up with the
                // actions-array version. Label, desc and each scene are cut to 12, 40 and 16
                // characters.
                buildMap {
                    val m = o.optJSONObject("actionMeta")
                    if (m != null) for (k in m.keys()) {
                        val c = m.optJSONObject(k) ?: continue
                        put(
                            k, ActionCap(
                                k,
                                c.optString("label").take(12),
                                c.optString("desc").take(40),
                                buildList {
                                    val s = c.optJSONArray("scenes")
                                    if (s != null) for (i in 0 until s.length()) {
                                        add(
                                            s.optString(i).take(16)
                                        )
                                    }
                                })
                        )
                    }
                    val arr = o.optJSONArray("actions")
                    if (arr != null) for (i in 0 until arr.length()) {
                        val c = arr.optJSONObject(i) ?: continue
                        val n = c.optString("name")
                        if (n.isBlank()) continue
                        put(
                            n, ActionCap(
                                n,
                                c.optString("label").take(12),
                                c.optString("desc").take(40),
                                buildList {
                                    val s = c.optJSONArray("scenes")
                                    if (s != null) for (i in 0 until s.length()) {
                                        add(
                                            s.optString(i).take(16)
                                        )
                                    }
                                })
                        )
                    }
                }
            } catch (_: Throwable) {
                emptyMap()
            },
            sceneChains = try {
                // Keys whose value is not an array are skipped, and blank steps are dropped from
                // each chain.
                buildMap {
                    val s = o.optJSONObject("scenes")
                    if (s != null) for (k in s.keys()) {
                        val a = s.optJSONArray(k) ?: continue
                        put(k, (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() })
                    }
                }
            } catch (_: Throwable) {
                emptyMap()
            },
            actionLines = try {
                // Each line is cut to 30 characters before blank ones are filtered, and at most 12
                // lines are kept per key.
                buildMap {
                    val s = o.optJSONObject("lines")
                    if (s != null) for (k in s.keys()) {
                        val a = s.optJSONArray(k) ?: continue
                        put(
                            k, (0 until a.length()).map { a.optString(it).take(30) }
                                .filter { it.isNotBlank() }.take(12)
                        )
                    }
                }
            } catch (_: Throwable) {
                emptyMap()
            },
            touchMap = try {
                // Keys are lowercased and cut to 12 characters, so two keys that become equal
                // leave only the later one. Each key keeps at most 6 non-blank actions.
                buildMap {
                    val tm = o.optJSONObject("touchMap")
                    if (tm != null) for (k in tm.keys()) {
                        val a = tm.optJSONArray(k) ?: continue
                        put(k.lowercase().take(12), (0 until a.length()).map { a.optString(it) }
                            .filter { it.isNotBlank() }.take(6))
                    }
                }
            } catch (_: Throwable) {
                emptyMap()
            },
            hitBands = try {
                // The three fractions are head, chest and belly, each clamped to its own range on
                // its own. For example, head 0.0 becomes 0.05.
                val b = o.optJSONObject("hitRegions")
                if (b == null) floatArrayOf(0.20f, 0.40f, 0.62f)
                else floatArrayOf(
                    b.optDouble("head", 0.20).toFloat().coerceIn(0.05f, 0.9f),
                    b.optDouble("chest", 0.40).toFloat().coerceIn(0.1f, 0.95f),
                    b.optDouble("belly", 0.62).toFloat().coerceIn(0.15f, 0.98f)
                )
            } catch (_: Throwable) {
                floatArrayOf(0.20f, 0.40f, 0.62f)
            },
            manualOnly = buildSet {
                // This section has no try of its own, so anything it throws reaches the outer
                // catch and yields the bare default profile.
                o.optJSONArray("manualOnly")?.let {
                    for (i in 0 until it.length()) add(it.optString(i))
                }
            }.filter(String::isNotBlank).toSet(),
        )
    } catch (_: Throwable) {
        // Unparseable JSON text, for example, lands here and produces a profile carrying only
        // dirName.
        PetProfile(dirName)
    }
}

/** 扫 assets/pet_frames 顶层目录与导入目录 → 包清单（目录名即解析时的默认 id）。
 * 目录内有 manifest.json 才注册；失败时返回空清单。 */
fun listProfiles(context: Context): List<ProfileInfo> = try {
    // Every non-blank top-level asset name is treated as a candidate pack directory.
    val assetEntries = context.assets.list(ASSETS_ROOT)?.filter { it.isNotBlank() }.orEmpty()
    val assetProfiles = ArrayList<ProfileInfo>()
    for (name in assetEntries) {
        val manifest = try {
            // A missing manifest makes open throw, so the name maps to null and is skipped below.
            context.assets.open("$ASSETS_ROOT/$name/manifest.json")
                .bufferedReader().use { it.readText() }
        } catch (_: Throwable) {
            null
        }
        if (manifest == null) {
            Log.w("PetDebug", "listProfiles: $name 缺 manifest.json，跳过")
            continue
        }
        // 是否有非 json 子项内含 webp/png 帧
        val suspect = context.assets.list("$ASSETS_ROOT/$name")?.any {
            !it.endsWith(".json") && context.assets.list("$ASSETS_ROOT/$name/$it")
                ?.any { f -> f.endsWith(".webp") || f.endsWith(".png") } == true
        } == true
        // The directory name is only the fallback id, because a manifest id field takes precedence
        // in parseProfile.
        assetProfiles += ProfileInfo(parseProfile(name, manifest), suspect)
    }
    // 本地导入包（filesDir/pets/<id>/），跳过隐藏目录
    val importDirs = importedPetsRoot(context).listFiles()
        ?.filter { it.isDirectory && !it.name.startsWith(".") }.orEmpty()
    // readText throws when manifest.json is absent, which turns that directory into a skipped
    // entry.
    val importProfiles = importDirs.mapNotNull { dir ->
        val manifest = try {
            java.io.File(dir, "manifest.json").readText()
        } catch (_: Throwable) {
            null
        }
        if (manifest == null) {
            Log.w("PetDebug", "listProfiles: 导入目录 ${dir.name} 缺 manifest.json，跳过")
            return@mapNotNull null
        }
        // For imports, the flag is set when any subdirectory holds a webp or png file.
        val suspect = dir.listFiles()?.any {
            it.isDirectory && it.listFiles()?.any { f -> f.name.endsWith(".webp") || f.name.endsWith(".png") } == true
        } == true
        ProfileInfo(parseProfile(dir.name, manifest), suspect, externalSrc = true)
    }
    // 导入包与 assets 包同 id 时以导入包为准
    val importIds = importProfiles.map { it.profile.id }.toSet()
    // Matching uses the parsed profile id, not the directory name. With assets cat and dog and an
    // import cat, the result is asset dog followed by imported cat.
    assetProfiles.filterNot { it.profile.id in importIds } + importProfiles
} catch (t: Throwable) {
    // Any throw discards profiles already gathered and returns an empty list.
    Log.e("PetDebug", "listProfiles失败", t); emptyList()
}

/** 某包的动作→FramePack：导入目录存在时读 filesDir/pets/<id>，否则读 assets。
 * 包根目录直接平铺帧文件视为结构异常返 null；无任何可用动作或出错时也返 null。 */
fun loadFramePackSet(context: Context, profileId: String): FramePackSet? = try {
    // The source is chosen by whether filesDir/pets/<profileId> is a directory. All later reads go
    // through list and open, so packOf never knows which source it reads.
    val imported = File(importedPetsRoot(context), profileId).isDirectory
    val list: (String) -> List<String> =
        if (imported) { p -> File(importedPetsRoot(context), p).listFiles()?.map { it.name } ?: emptyList() }
        else { p -> context.assets.list(p)?.toList() ?: emptyList() }
    // Both variants report a missing path as null instead of throwing, so callers only check for
    // null.
    val open: (String) -> InputStream? =
        if (imported) { p ->
            File(importedPetsRoot(context), p).takeIf { it.isFile }?.let { FileInputStream(it) }
        } else { p -> try { context.assets.open(p) } catch (_: Throwable) { null } }
    // Imported paths are relative to importedPetsRoot (root "cat"), while asset paths include
    // pet_frames (root "pet_frames/cat") and get no prefix.
    val prefix = if (imported) FILE_FRAME_PREFIX else ""
    val root = if (imported) profileId else "$ASSETS_ROOT/$profileId"
    // A missing manifest yields null here, and parseProfile then returns a default profile instead
    // of failing the load.
    val profileJson = open("$root/manifest.json")?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
    val profile = parseProfile(profileId, profileJson)
    val entries = list(root).filter { it.isNotBlank() }
    // A single frame file at the pack root rejects the whole set, even if valid action folders
    // also exist.
    if (entries.any { it.endsWith(".webp") || it.endsWith(".png") }) {
        Log.w("PetDebug", "loadFramePackSet: $root 结构异常（根目录平铺帧文件）")
        null
    } else {
        // 每个子目录名即动作名
        val framesByAction = buildMap {
            // Every root entry is tried as an action. Entries whose listing holds no webp or png
            // names, such as manifest.json, make packOf return null and are left out.
            for (name in entries) {
                val pack = packOf(list, open, prefix, "$root/$name")
                if (pack != null) put(name, pack)
            }
        }
        // A pack with no usable action returns null rather than an empty set.
        if (framesByAction.isNotEmpty()) {
            Log.i("PetDebug", "loadFramePackSet[$profileId]${if (imported) "(导入)" else ""}: ${framesByAction.keys}")
            FramePackSet(profile, framesByAction)
        } else null
    }
} catch (t: Throwable) {
    // Any failure while listing or parsing turns the whole set into null.
    Log.e("PetDebug", "loadFramePackSet[$profileId]失败", t)
    null
}

/** 单动作目录→FramePack（帧名清单+pack.json 元数据）；无帧或首帧尺寸读不出时返 null。 */
private fun packOf(
    list: (String) -> List<String>,
    open: (String) -> InputStream?,
    prefix: String,
    dir: String
): FramePack? {
    // Frames play in string order, so "10.webp" sorts before "2.webp". Zero-padded names keep
    // numeric order.
    val names = list(dir)
        .filter { it.endsWith(".webp") || it.endsWith(".png") }.sorted()
    if (names.isEmpty()) return null
    // 宽高比取首帧外框尺寸（只读边界，不解码像素）
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // inJustDecodeBounds fills only outWidth and outHeight. If the stream cannot be opened or
    // decoded, they stay non-positive and the check below drops the pack.
    open("$dir/${names[0]}")?.use { BitmapFactory.decodeStream(it, null, opts) }
    if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
    // A 300 by 600 first frame gives 0.5, and that ratio stands for every frame in the pack.
    val orient = opts.outWidth.toFloat() / opts.outHeight
    // A missing pack.json gives null and malformed JSON is caught, so both fall back to the
    // defaults used in FramePack below. fps is clamped to 4 through 30, so 60 becomes 30.
    val meta = try {
        open("$dir/pack.json")?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.let {
            JSONObject(it)
        }?.let { o ->
            // anchors=按帧锚点数组，anchor=单个锚点 [x,y]，缺省分量为 0.5
            PackMeta(
                fps = o.optInt("fps", 12).coerceIn(4, 30),
                once = o.optBoolean("once", false),
                loopFrom = o.optDouble("loopFrom", 0.0).toFloat(),
                loopStartFrame = o.optInt("loopStartFrame", -1),
                loopEndFrame = o.optInt("loopEndFrame", -1),
                anchors = buildList {
                    // Non-array items are skipped, so any later anchors shift down one index each.
                    o.optJSONArray("anchors")?.let { arr ->
                        for (j in 0 until arr.length())
                            arr.optJSONArray(j)?.let {
                                add(
                                    listOf(
                                        it.optDouble(0, 0.5).toFloat(),
                                        it.optDouble(1, 0.5).toFloat()
                                    )
                                )
                            }
                    }
                },
                anchor = o.optJSONArray("anchor")?.let {
                    listOf(
                        it.optDouble(0, 0.5).toFloat(),
                        it.optDouble(1, 0.5).toFloat()
                    )
                },
                releaseFrame = o.optInt("releaseFrame", -1),
                exitFrame = o.optInt("exitFrame", -1),
                exitAnchor = o.optJSONArray("exitAnchor")?.let {
                    listOf(
                        it.optDouble(0, 0.5).toFloat(),
                        it.optDouble(1, 0.5).toFloat()
                    )
                },
                projectile = o.optString("projectile", "").takeIf { it.isNotBlank() },
                projectileH = o.optDouble("projectileH", 0.0).toFloat().coerceIn(0f, 1f)
            )
        }
    } catch (_: Throwable) {
        null
    }
    return FramePack(
        names.map { prefix + "$dir/$it" },
        orient,
        meta?.fps ?: 12,
        meta?.once ?: false,
        meta?.loopFrom ?: 0f,
        meta?.loopStartFrame ?: -1,
        meta?.loopEndFrame ?: -1,
        meta?.anchors ?: emptyList(),
        meta?.anchor,
        meta?.releaseFrame ?: -1,
        meta?.exitFrame ?: -1,
        meta?.exitAnchor,
        meta?.projectile?.let { prefix + "$dir/$it" },
        meta?.projectileH ?: 0f
    )
}

/** pack.json 解析结果。 */
private data class PackMeta(
    val fps: Int,
    val once: Boolean,
    val loopFrom: Float,
    val loopStartFrame: Int,
    val loopEndFrame: Int,
    val anchors: List<List<Float>>,
    val anchor: List<Float>?,
    val releaseFrame: Int,
    val exitFrame: Int,
    val exitAnchor: List<Float>?,
    val projectile: String?,
    val projectileH: Float
)

/** 帧 LRU 缓存，容量按 MB 计：每帧按占用字节折 MB 再加 1，取不到时按 3 计。 */
private val frameCache = object : LruCache<String, ImageBitmap>(32) {
    /**
     * Each frame costs its whole MiB count plus one. A 1024 by 1024 ARGB_8888 bitmap uses 4194304
     * bytes, which gives 4 + 1 = 5, so about six such frames fit in 32.
     */
    override fun sizeOf(key: String, value: ImageBitmap): Int = try {
        value.asAndroidBitmap().allocationByteCount / (1024 * 1024) + 1
    } catch (_: Throwable) {
        3
    }
}

/**
 * 按需解码帧并缓存：带 [FILE_FRAME_PREFIX] 的读导入目录，否则读 assets。
 * 失败返 null，不缓存。
 */
fun decodeFrame(context: Context, name: String): ImageBitmap? {
    // The key is the full name including any prefix, so an asset path and an imported path never
    // share an entry.
    frameCache.get(name)?.let { return it }
    return try {
        val stream = if (name.startsWith(FILE_FRAME_PREFIX)) {
            File(importedPetsRoot(context), name.removePrefix(FILE_FRAME_PREFIX))
                .takeIf { it.isFile }?.let { FileInputStream(it) }
        } else {
            try {
                context.assets.open(name)
            } catch (_: Throwable) {
                null
            }
        }
        // decodeStream returns null for undecodable data, in which case nothing is cached and the
        // next call tries again.
        val bmp = stream?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
        if (bmp != null) frameCache.put(name, bmp)
        bmp
    } catch (t: Throwable) {
        Log.e("PetDebug", "decodeFrame失败 $name", t)
        null
    }
}

/**
 * 帧里首个非透明像素行占整帧高度的比例（0=顶格；找不到或出错时也为 0）。
 */
fun contentTopRatio(ib: ImageBitmap): Float = try {
    // The whole frame is copied into an IntArray of width times height, so a 512 by 512 frame
    // needs 262144 ints.
    val bmp = ib.asAndroidBitmap()
    val w = bmp.width
    val h = bmp.height
    val px = IntArray(w * h)
    bmp.getPixels(px, 0, w, 0, 0, w, h)
    var first = 0
    outer@ for (y in 0 until h) {
        val o = y * w
        for (x in 0 until w) {
            val c = px[o + x]
            // Shifting the ARGB int right by 24 leaves alpha in the range 0 through 255.
            if ((c ushr 24) > 32) {  // alpha 高于 32 视为有内容
                first = y
                break@outer
            }
        }
    }
    // A first visible row at y = 60 in a 600-pixel frame gives 0.1. A fully transparent frame
    // leaves first at 0.
    first.toFloat() / h
} catch (_: Throwable) {
    0f
}
