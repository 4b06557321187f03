/*
 * Keeps a one-way flag as a file in app storage: exists reads the disk once and caches the answer,
 * and mark writes the file.
 */
package com.talleto.launcher.pet

import android.content.Context
import java.io.File

/**
 * 小智配置存活标记：本机已弹过一键配置询问或已绑定过小智，就留一个标记文件，之后不再询问。
 * 读一次后记在内存里，后续判断不再碰磁盘。
 */
object XiaozhiConfigMarker {
    private const val FILE = "xz_config_marked"
    @Volatile private var cached: Boolean? = null

    fun exists(context: Context): Boolean =
        cached ?: File(context.filesDir, FILE).exists().also { cached = it }

    fun mark(context: Context) {
        // cached becomes true even if the write fails, so this process stops asking, but a later
        // start reads the disk again.
        runCatching { File(context.filesDir, FILE).writeText("1") }
        cached = true
    }
}
