/*
 * Keeps an in-memory cache of status-bar notifications, grouped by package and published as
 * StateFlows for observers. syncAll replaces the whole map, and upsert and remove change single
 * entries. removeWithSystem and clearPackage also pass keys to the optional systemCancelHook. A
 * separate concurrent ledger records when keys were marked suppressed, and both paths that cancel
 * at system level also drop that mark. Tile screen rectangles are tracked in a second StateFlow
 * keyed by string.
 */
package com.talleto.launcher.notify

import android.os.SystemClock
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap

/**
 * 全局通知中枢：把桌面进程看到的所有状态栏通知缓存在内存里。
 *
 * 数据走向：
 *   upsert() / remove() / syncAll()
 *        → StateFlow<Map<pkg, List<NotifyMessage>>>
 */
object NotificationHub {

    /**
     * 桌面当前是否在前台。
     *
     * @Volatile 注解保证多线程可见性。
     */
    @Volatile
    var desktopForeground: Boolean = false

    /** 是否屏蔽 heads-up 通知。 */
    @Volatile
    var suppressHeadsUp: Boolean = false

    /**
     * 系统通知取消钩：由外部注入，参数为通知 key。
     * 未安装时为 null，取消请求被忽略。
     */
    @Volatile
    var systemCancelHook: ((key: String) -> Unit)? = null

    /**
     * Each package's list is kept sorted newest first by postedAt, and a key appears at most once
     * within a package.
     */
    private val _messages = MutableStateFlow<Map<String, List<NotifyMessage>>>(emptyMap())
    val messages: StateFlow<Map<String, List<NotifyMessage>>> = _messages.asStateFlow()

    /** 系统通知监听器当前连接状态。 */
    val listenerConnected = MutableStateFlow(false)

    /**
     * 统一"泡泡开关"。
     * <p>
     * 默认 true。
     *
     * @Volatile 让其他线程的写入对主线程立即可见。
     */
    @Volatile
    var bubblesEnabled: Boolean = true

    /**
     * 关闭了气泡的包名集合。
     *
     * @Volatile 让其他线程的写入对主线程立即可见。
     */
    @Volatile
    var bubbleOffPackages: Set<String> = emptySet()

    /** 每个 Tile 在屏幕坐标系下的矩形区域。 */
    private val _bubbleRects = MutableStateFlow<Map<String, Rect>>(emptyMap())
    val bubbleRects: StateFlow<Map<String, Rect>> = _bubbleRects.asStateFlow()

    /** 记录某个 key 的屏幕矩形。 */
    fun updateBubbleRect(key: String, rect: Rect) {
        // update retries the lambda if another thread changed the map meanwhile, so concurrent
        // rect writes are not lost.
        _bubbleRects.update { it + (key to rect) }
    }

    fun removeBubbleRect(key: String) {
        _bubbleRects.update { it - key }
    }

    /** 全量替换（initial snapshot）。 */
    fun syncAll(list: List<NotifyMessage>) {
        // Messages posted at 5 and 9 for one package become a list ordered 9, then 5.
        _messages.value = list.groupBy { it.packageName }
            .mapValues { (_, v) -> v.sortedByDescending { it.postedAt } }
    }

    /** 新增 / 更新一条通知。同 packageName 同 key 视为更新（替换）。 */
    fun upsert(m: NotifyMessage) {
        // Any old copy with the same key is dropped before the new one is added. The list is then
        // re-sorted, so an update with a newer postedAt moves to the front.
        _messages.update { current ->
            val pkgList = current[m.packageName].orEmpty()
                .filter { it.key != m.key }
                .plus(m)
                .sortedByDescending { it.postedAt }
            current + (m.packageName to pkgList)
        }
    }

    /** 按 key 删除一条。 */
    fun remove(key: String) {
        // The key is searched across all packages, because the caller gives no package name.
        _messages.update { current ->
            val fromPkg = current.entries.firstOrNull { e -> e.value.any { it.key == key } }
                ?: return@update current
            val updated = fromPkg.value.filter { it.key != key }
            // A package whose last message is removed disappears from the map rather than keeping
            // an empty list.
            if (updated.isEmpty()) current - fromPkg.key
            else current + (fromPkg.key to updated)
        }
    }

    /**
     * 在 [remove] 之上再通过 [systemCancelHook] 请求系统层取消该通知，
     * 并清除 [suppressedAt] 中的标记。钩子抛出的异常被忽略。
     */
    fun removeWithSystem(key: String) {
        remove(key)
        // runCatching keeps a throwing hook from skipping the mark clearing below.
        runCatching { systemCancelHook?.invoke(key) }
        clearSuppressedMark(key)
    }

    /** 是否存在某 key 的通知。 */
    fun containsKey(key: String): Boolean {
        return _messages.value.values.any { it.any { m -> m.key == key } }
    }

    /** SuppressedAt 账本：key → 标记时的 elapsedRealtime。 */
    private val suppressedAt = ConcurrentHashMap<String, Long>()

    /** 以当前 elapsedRealtime 标记某 key。 */
    fun markSuppressed(key: String) {
        // elapsedRealtime is monotonic, so later ages are not skewed by wall-clock changes.
        suppressedAt[key] = SystemClock.elapsedRealtime()
    }

    fun isSuppressed(key: String): Boolean = suppressedAt.containsKey(key)

    /** 距离标记的存续时间（毫秒）。标记不存在时返回 null。 */
    fun suppressAgeMs(key: String): Long? = suppressedAt[key]?.let { SystemClock.elapsedRealtime() - it }

    /** 清除某 key 的标记。 */
    fun clearSuppressedMark(key: String) {
        suppressedAt.remove(key)
    }

    /** 清空某个包名下的全部通知，并逐条通过 [systemCancelHook] 请求系统层取消。 */
    fun clearPackage(pkg: String) {
        // The keys are collected before the package is dropped, so the hook can still be given
        // each one.
        val keys = _messages.value[pkg].orEmpty().map { it.key }
        _messages.update { it - pkg }
        keys.forEach {
            runCatching { systemCancelHook?.invoke(it) }
            clearSuppressedMark(it)
        }
    }

    /** 清空全部通知（仅清空本进程缓存，不取消系统层通知）及账本。 */
    fun clearAll() {
        _messages.value = emptyMap()
        suppressedAt.clear()
    }

}
