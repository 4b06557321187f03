/*
 * Imports a pet pack from a zip. The stream is extracted into a timestamped staging folder under
 * importedPetsRoot, and the folder holding manifest.json is located. Its format, id and frame
 * folders are then checked, and that folder is renamed to root/<id>. An existing folder with the
 * same id is first renamed to a backup, and it is restored if the final rename fails. Outcomes are
 * reported as PetImportResult values, and deleteImported removes an imported profile by id after
 * checking it.
 */
package com.talleto.launcher.pet

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * 宠物包的 zip 导入器。
 *
 * 包结构：
 *   xxx.zip
 *   └── <形象ID>/
 *         ├── manifest.json     id/name（可选 format）
 *         └── <帧目录>/          内含 webp/png 帧
 *   （manifest.json 也可直接位于 zip 根）
 *
 * 唯一硬要求：压缩包里能定位到一个含 manifest.json + 至少一个帧目录的文件夹。
 * 解压后落到 importedPetsRoot/<形象ID>/，已存在同 id 形象则覆盖。
 */
object PetPackImporter {

    /**
     * Ids are 1 to 32 characters drawn from ASCII letters, digits, underscore, hyphen or
     * U+4E00–U+9FA5; "cat_01" passes, while "a.b" or "../x" fail, so an accepted id holds no dot
     * or path separator.
     */
    private val ID_PATTERN = Regex("[A-Za-z0-9_\\-\\u4e00-\\u9fa5]{1,32}")

    /** 单个文件上限 80MB；整包解压总量上限 300MB。 */
    private const val MAX_ENTRY_BYTES = 80L * 1024 * 1024
    /**
     * Byte limits on decompressed data: 80 × 1024 × 1024 = 83,886,080 per entry and 314,572,800
     * for all entries together.
     */
    private const val MAX_TOTAL_BYTES = 300L * 1024 * 1024

    /** 我们认识的包格式版本；manifest.format 高于此拒绝导入，提示升级客户端。 */
    private const val FORMAT_VERSION = 1

    /**
     * A thrown exception and a null stream from the resolver both become the same Error; otherwise
     * the stream is handed on and closed downstream.
     */
    fun importFromUri(context: Context, uri: Uri): PetImportResult {
        val input = try {
            context.contentResolver.openInputStream(uri)
        } catch (_: Throwable) {
            null
        } ?: return PetImportResult.Error("打不开所选文件（可能已被移动或删除）")
        return importFromStream(context, input)
    }

    /**
     * The input stream is closed on every path: directly on the two early failures, otherwise by
     * the use block in extractZip.
     */
    fun importFromStream(context: Context, input: InputStream): PetImportResult {
        val root = importedPetsRoot(context)
        if (!root.isDirectory && !root.mkdirs()) {
            input.close()
            return PetImportResult.Error("创建宠物目录失败（存储空间不足？）")
        }
        val staging = File(root, ".staging_${System.currentTimeMillis()}")
        if (!staging.mkdirs()) {
            input.close()
            return PetImportResult.Error("创建临时目录失败")
        }
        try {
            val err = extractZip(input, staging)
            if (err != null) return PetImportResult.Error(err)

            val pack = locateProfile(staging)
                ?: return PetImportResult.Error("zip 里没找到宠物包（需要 <形象ID>/manifest.json 结构）")
            val (profileDir, manifestFile, json) = pack

            // A manifest without format counts as version 1 and is accepted; only a larger number
            // is rejected.
            val fmt = json.optInt("format", FORMAT_VERSION)
            if (fmt > FORMAT_VERSION) {
                return PetImportResult.Error("宠物包格式 v$fmt 比本 App 支持的更新，请先升级无疆桌面")
            }
            // In a flat pack profileDir is staging itself, whose name starts with ".staging_", so
            // without an explicit id the dot fails ID_PATTERN and the import is rejected.
            val id = json.optString("id").ifBlank { profileDir.name }
            if (!ID_PATTERN.matches(id)) return PetImportResult.Error("形象ID不合法：$id")

            // 至少要有一个含 webp/png 帧的子目录
            val frameDirs = profileDir.listFiles()?.filter { dir ->
                dir.isDirectory && dir.listFiles()?.any { it.name.endsWith(".webp") || it.name.endsWith(".png") } == true
            } ?: emptyList()
            if (frameDirs.isEmpty()) {
                return PetImportResult.Error("包里没有任何帧目录（<包名>/*.webp），无法作为宠物形象")
            }

            val dest = File(root, id)
            val backup = File(root, ".backup_${staging.name}")
            // Moving the old profile aside instead of deleting it lets the failure branch below
            // restore it if the new folder cannot be renamed into place.
            if (dest.exists() && !dest.renameTo(backup)) {
                return PetImportResult.Error("覆盖旧版本失败，请重试")
            }
            val moved = if (profileDir == staging) {
                // 扁平包：整个 staging 就是形象目录（manifest 即 staging/manifest.json）
                staging.renameTo(dest)
            } else {
                // 单目录包：只移它，多余的 staging 文件随后删除
                profileDir.renameTo(dest)
            }
            if (!moved) {
                if (backup.exists()) backup.renameTo(dest)
                return PetImportResult.Error("写入宠物目录失败（存储空间不足？）")
            }
            // In a nested pack this removes leftover files; in a flat pack staging was renamed to
            // dest and no longer exists.
            backup.deleteRecursively()
            staging.deleteRecursively()

            return PetImportResult.Success(
                id,
                json.optString("name", id),
                frameDirs.size,
            )
        } finally {
            // Runs for every early return after extraction, including partly written files from a
            // rejected zip.
            if (staging.exists()) staging.deleteRecursively()
        }
    }

    /** 删除已导入形象。id 严格字符集校验后再拼路径。 */
    fun deleteImported(context: Context, profileId: String): Boolean {
        if (!ID_PATTERN.matches(profileId)) return false
        // Root is made canonical so the prefix check compares canonical paths on both sides; the
        // added separator stops root itself or a sibling such as "petsX" from passing.
        val root = importedPetsRoot(context).canonicalFile
        val dir = File(root, profileId)
        if (!dir.canonicalFile.path.startsWith(root.path + File.separator)) return false
        return dir.isDirectory && dir.deleteRecursively()
    }

    // ---------- ZIP 解压 ----------

    private fun extractZip(input: InputStream, staging: File): String? {
        val stagingCanon = staging.canonicalFile.path
        var total = 0L
        // Entries are read until nextEntry returns null, and directory entries are skipped because
        // parent folders are created per file. A return inside the lambda leaves extractZip and
        // closes the stream through use.
        ZipInputStream(input.buffered()).use { zip ->
            generateSequence { zip.nextEntry }
                .filter { !it.isDirectory }
                .forEach { entry ->
                    val rel = sanitize(entry.name) ?: return "包内路径非法：${entry.name}"
                    val out = File(staging, rel)
                    // ZipSlip 防护：解析后必须仍落在 staging 内
                    if (!out.canonicalFile.path.startsWith(stagingCanon)) {
                        return "包内路径越界：${entry.name}"
                    }
                    out.parentFile?.mkdirs()
                    out.outputStream().use { os ->
                        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                        var copied = 0L
                        while (true) {
                            val n = zip.read(buf)
                            if (n < 0) break
                            copied += n
                            total += n
                            // Both limits are checked before a chunk is written, so writing stops
                            // at the first buffer that crosses either one.
                            if (copied > MAX_ENTRY_BYTES) return "单个文件过大：${entry.name}"
                            if (total > MAX_TOTAL_BYTES) return "解压总量超过上限（300MB），拒绝导入"
                            os.write(buf, 0, n)
                        }
                    }
                    // Sizes are checked while the entry is written; on rejection the
                    // finally block in importFromStream removes staging.
                    if (out.length() > MAX_ENTRY_BYTES) return "单个文件过大：${entry.name}"
                    if (total > MAX_TOTAL_BYTES) return "解压总量超过上限（300MB），拒绝导入"
                }
        }
        return null
    }

    /**
     * 在解压目录里定位宠物包：
     *   ① 标准包套一层：staging/<形象id>/manifest.json（单目录，可含多余文件）
     *   ② 扁平包：manifest.json 直接在 staging 根
     * 返回 (形象目录, manifest 文件, 解析后的 JSON)；多个形象目录、找不到或解析失败返回 null。
     */
    private fun locateProfile(staging: File): Triple<File, File, JSONObject>? {
        // A root manifest wins, even when subfolders also hold manifests.
        val directManifest = File(staging, "manifest.json")
        if (directManifest.isFile) {
            val json = runCatching { JSONObject(directManifest.readText()) }.getOrNull()
                ?: return null
            return Triple(staging, directManifest, json)
        }
        val candidates = staging.listFiles()?.filter {
            it.isDirectory && File(it, "manifest.json").isFile
        } ?: emptyList()
        // Zero or several folders with a manifest both fail; a/manifest.json together with
        // b/manifest.json is rejected.
        if (candidates.size != 1) return null
        val dir = candidates.single()
        val manifest = File(dir, "manifest.json")
        val json = runCatching { JSONObject(manifest.readText()) }.getOrNull() ?: return null
        return Triple(dir, manifest, json)
    }

    /** 归一化 zip 条目路径；拒绝空路径、反斜杠和绝对路径，丢弃空段、. 与 ..；返回安全的相对路径。 */
    private fun sanitize(name: String): String? {
        if (name.isBlank() || name.contains('\\') || name.startsWith("/")) return null
        // Dot segments are dropped, not resolved: "pets//./cat/../a.png" becomes "pets/cat/a.png".
        val parts = name.split('/').filter { it.isNotBlank() && it != "." && it != ".." }
        if (parts.isEmpty()) return null
        return parts.joinToString("/")
    }
}
