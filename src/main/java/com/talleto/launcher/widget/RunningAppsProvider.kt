/*
 * Tracks which launchable apps the user recently brought to the foreground by reading usage events
 * from the last day. start runs a loop that re-checks usage-access permission every two seconds,
 * loads apps through loadRunningApps, drops closed ones and publishes the result as Compose state.
 * closeTask records a close time in a shared concurrent map, removes the app from the current
 * state at once and saves the map in the background. start reloads the saved map before polling,
 * and stop cancels the loop and resets the state so start can run again.
 */
package com.talleto.launcher.widget

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider
import com.talleto.launcher.data.LauncherRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [桌面任务栏] 最近打开的应用(窗口内打开过的应用)。
 *
 * 基于 UsageStats (UsageEvents),需用户在 设置 → 使用情况访问权限 中授予
 * PACKAGE_USAGE_STATS。未授权时无数据。
 *
 * 小部件按窗口分钟过滤(见 [State.withinWindow])。
 */
object RunningAppsProvider {

    data class State(val granted: Boolean = false, val apps: List<RunningApp> = emptyList()) {
        /** 按窗口分钟过滤(apps 已按 lastResumeAt 降序)。 */
        fun withinWindow(windowMin: Int): List<RunningApp> {
            // For example, windowMin 30 puts the cutoff 1,800,000 ms before now. Checking only
            // apps[0] works because the list is sorted newest first: if the newest entry is too
            // old, none can qualify.
            val cutoff = System.currentTimeMillis() - windowMin * 60_000L
            if (apps.isEmpty() || apps[0].lastResumeAt < cutoff) return emptyList()
            // takeWhile stops at the first older entry, which is correct only for the descending
            // order that loadRunningApps produces.
            return apps.takeWhile { it.lastResumeAt >= cutoff }
        }
        /** 已授权且窗口内至少有一个应用时才有内容可呈现。 */
        fun hasContent(windowMin: Int): Boolean {
            val cutoff = System.currentTimeMillis() - windowMin * 60_000L
            // Uses the same test as withinWindow on the newest entry, so this is true exactly when
            // access is granted and withinWindow would return a non-empty list.
            return granted && apps.isNotEmpty() && apps[0].lastResumeAt >= cutoff
        }
    }

    /** 最近窗口上限(分钟),也是查询使用事件的时间跨度。 */
    const val MAX_WINDOW_MIN = 1440

    /**
     * Readers of state recompose when setState swaps in a new immutable State, so every change
     * replaces the whole value.
     */
    private val stateHolder = mutableStateOf(State())
    internal fun setState(s: State) { stateHolder.value = s }
    val state: State get() = stateHolder.value

    /**
     * Null means no poll loop is running; start uses this to avoid starting a second loop.
     */
    private var scope: CoroutineScope? = null
    /**
     * Kept apart from the poll scope, so stop does not cancel a save that closeTask has already
     * launched.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 已关闭的任务:包名 → 关闭时间(ms)。
     * 用户重开(该应用产生晚于关闭时间的 RESUMED 事件)后自动复活(见 isClosed)。
     * 经 LauncherRepository 持久化;启动加载时剔除超过 [TTL_MS] 的标记。
     */
    private val closedTasks = ConcurrentHashMap<String, Long>()

    /**
     * 24 hours, or 86,400,000 ms.
     */
    private const val TTL_MS = 24 * 3600_000L

    /** 1 分钟墙钟 TTL 缓存的可启动应用列表,避免 2 秒轮询里每次重新加载。 */
    private var launchCache: List<AppInfo> = emptyList()
    private var launchCacheAt = 0L

    private fun launchableApps(context: Context): List<AppInfo> {
        val now = System.currentTimeMillis()
        // launchCacheAt starts at 0, so the first call always loads.
        if (now - launchCacheAt < 60_000L) return launchCache
        val apps = AppListProvider.loadApps(context)
        launchCache = apps
        launchCacheAt = now
        return apps
    }

    private fun isClosed(packageName: String, lastResumeAt: Long): Boolean {
        // A package with no close mark counts as open.
        val closedAt = closedTasks[packageName] ?: return false
        return closedAt > lastResumeAt // 关闭后未再产生 RESUMED → 仍算关闭
    }

    /** 关闭任务:立即从列表移除,后台持久化关闭标记。 */
    fun closeTask(context: Context, packageName: String) {
        // For example, closed at T with a last resume at T-5000 stays hidden; a later resume at
        // T+1000 makes the app show again.
        closedTasks[packageName] = System.currentTimeMillis()
        try {
            // Any failure to kill the process is ignored, so closing still hides the app.
            context.getSystemService(ActivityManager::class.java)?.killBackgroundProcesses(packageName)
        } catch (_: Throwable) {
        }
        // 不等下一轮轮询,立即出队
        setState(stateHolder.value.copy(apps = stateHolder.value.apps.filterNot { it.packageName == packageName }))
        val appContext = context.applicationContext
        io.launch {
            // The whole map is saved as a snapshot on each close.
            try { LauncherRepository.setTaskbarClosed(appContext, closedTasks.toMap()) } catch (_: Throwable) { /* best-effort */ }
        }
    }

    fun hasPermission(context: Context): Boolean {
        // A missing service counts as not granted.
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
            ?: return false
        @Suppress("DEPRECATION")
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            context.packageName
        )
        // Only MODE_ALLOWED counts; every other mode returns false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun openPermissionSettings(context: Context) {
        runCatching {
            // NEW_TASK is needed because context may not be an Activity, and runCatching ignores a
            // failed launch.
            context.startActivity(
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    fun start(context: Context) {
        if (scope != null) return
        val appContext = context.applicationContext
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default).also {
            it.launch {
                // 首次:读取持久化的关闭标记 → 剔除过期 → 初始化本地 map
                try {
                    val now = System.currentTimeMillis()
                    val loaded = withContext(Dispatchers.IO) {
                        LauncherRepository.taskbarClosed(appContext)
                    }
                    // For example, a mark set 25 hours ago is dropped.
                    val alive = loaded.filterValues { now - it < TTL_MS }
                    // If no marks survive, the in-memory map is left as it is.
                    if (alive.isNotEmpty()) { closedTasks.clear(); closedTasks.putAll(alive) }
                } catch (_: Throwable) { /* 读失败 → 关闭标记不恢复 */ }

                // 每 2 秒轮询一次授权与最近打开的应用
                while (true) {
                    // Permission is checked every round, so a grant or revoke shows up within
                    // about two seconds.
                    if (!hasPermission(appContext)) {
                        setState(State(granted = false))
                        delay(2_000L)
                    } else {
                        val apps = withContext(Dispatchers.IO) { loadRunningApps(appContext) }
                        // Hides apps closed after their last resume.
                        val here = apps.filterNot { isClosed(it.packageName, it.lastResumeAt) }
                        setState(State(granted = true, apps = here))
                        delay(2_000L)
                    }
                }
            }
        }
    }

    fun stop() {
        scope?.cancel()
        scope = null
        // Resets to ungranted with no apps until start runs again.
        setState(State())
    }

    /** 窗口内最后一次 RESUMED 的可启动应用(不含本应用),按 lastResumeAt 降序;失败返回空列表。 */
    fun loadRunningApps(context: Context): List<RunningApp> {
        try {
            val usm = context.getSystemService(UsageStatsManager::class.java) ?: return emptyList()
            val now = System.currentTimeMillis()
            val lastResume = HashMap<String, Long>()
            // The query covers 1440 minutes, or 86,400,000 ms, so any window up to MAX_WINDOW_MIN
            // has data.
            val events = usm.queryEvents(now - MAX_WINDOW_MIN * 60_000L, now)
            // A single Event is reused, and getNextEvent fills it on each pass.
            val e = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(e)
                val p = e.packageName ?: continue
                // Events are read in order, so each RESUMED overwrites the earlier one and the
                // last one remains.
                if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED) lastResume[p] = e.timeStamp
            }
            // Skips loading the app list when there were no resumes.
            if (lastResume.isEmpty()) return emptyList()
            val apps = launchableApps(context)
            val self = context.packageName
            return apps
                .mapNotNull { app ->
                    if (app.packageName == self) return@mapNotNull null
                    // Apps with no resume in the window are dropped, and so are packages that have
                    // events but are not launchable.
                    val at = lastResume[app.packageName] ?: return@mapNotNull null
                    RunningApp(app.packageName, app.label, at)
                }
                .sortedByDescending { it.lastResumeAt }
        } catch (e: Throwable) {
            // The poll then publishes a granted state with no apps.
            return emptyList()
        }
    }
}
