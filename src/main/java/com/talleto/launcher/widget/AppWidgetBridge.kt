/*
 * Acts as the single bridge between the launcher and Android's app widget framework: one lazily
 * created AppWidgetHost, a per-id cache of host views, and listing of installable widget
 * providers. A typical flow is listEntries to show choices, allocate to get and try to bind an id,
 * bindIntent when binding needs user consent, then obtainView to get a sized view. All
 * host-dependent calls go through host(), so the host and the view cache are shared across every
 * caller.
 */
package com.talleto.launcher.widget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.util.Xml
import android.view.ViewGroup
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import org.xmlpull.v1.XmlPullParser
import kotlin.math.min

/**
 * Android 原生 App Widget（桌面小组件）桥接：宿主与视图缓存的统一入口。
 *
 * 1. [host] —— 全局唯一 [AppWidgetHost]；[startListening] / [stopListening] 开始/停止接收小组件更新。
 * 2. [listEntries] —— 枚举已安装 App Widget 提供者（优先 [AppWidgetManager.getInstalledProviders]，失败或为空再扫广播接收器）。
 * 3. [allocate] / [isBound] / [release] —— 管理 appWidgetId；无绑定权限时返回 [Pair] 的第二项为 false。
 * 4. [obtainView] —— 复用 [AppWidgetHostView]（由 [viewCache] 按 appWidgetId 缓存）、按像素尺寸调用 [AppWidgetHostView.updateAppWidgetSize]。
 * 5. [bindIntent] —— `APPWIDGET_BIND` 授权 Intent。
 */
object AppWidgetBridge {
    private const val TAG = "AppWidgetBridge"

    /**
     * One host view per appWidgetId, so repeated obtainView calls return the same view instead of
     * recreating it; it is cleared wholesale when the host reports a provider change, and access
     * is guarded by locking the map itself.
     */
    private val viewCache = HashMap<Int, AppWidgetHostView>()

    /**
     * Stays null until host() is first called; stopListening and release use it directly and so do
     * nothing before then.
     */
    private var host: AppWidgetHost? = null

    /** 宿主 id：用于区分本应用分配的 widget。 */
    const val HOST_ID = 23112

    /** 系统绑定授权对话框使用的 Intent Action（与 [bindIntent] 一致）。 */
    const val ACTION_BIND = AppWidgetManager.ACTION_APPWIDGET_BIND

    /**
     * 全局共享的 [AppWidgetHost]，首次访问时惰性创建；提供者变化时清空视图缓存。
     */
    @Synchronized
    fun host(context: Context): AppWidgetHost {
        host?.let { return it }
        val appContext = context.applicationContext
        // The subclass exists only to hook onProvidersChanged, so that cached views built from
        // outdated provider info are dropped and rebuilt on the next obtainView.
        val created = object : AppWidgetHost(appContext, HOST_ID) {
            override fun onProvidersChanged() {
                super.onProvidersChanged()
                synchronized(viewCache) {
                    viewCache.clear()
                }
            }
        }
        host = created
        return created
    }

    /** 开始接收小组件更新，与 [stopListening] 成对使用；异常被忽略。 */
    fun startListening(context: Context) {
        // Unlike stopListening, this creates the host if it does not exist yet.
        runCatching { host(context).startListening() }
    }

    fun stopListening(context: Context) {
        // Reads the field rather than calling host(), so stopping never creates a host.
        runCatching { host?.stopListening() }
    }

    /**
     * 把 [Drawable] 转成最长边不超过 320px 的 [ImageBitmap] 预览；转换失败或输入为空时返回 null。
     */
    private fun drawableToPreview(drawable: Drawable?): ImageBitmap? {
        val bitmap = runCatching { drawable?.toBitmap() }.getOrNull() ?: return null
        val maxEdge = 320
        // Clamped to 1 so a zero-sized bitmap cannot cause a division by zero.
        val srcMax = maxOf(bitmap.width, bitmap.height).coerceAtLeast(1)
        val ratio = min(1f, maxEdge.toFloat() / srcMax)
        // Example: a 160x100 source gives a ratio of min(1, 2) = 1 and is returned unscaled; a
        // 640x480 source gives 0.5 and is scaled to 320x240.
        if (ratio >= 1f) return bitmap.asImageBitmap()
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).toInt().coerceAtLeast(1),
            (bitmap.height * ratio).toInt().coerceAtLeast(1),
            true,
        )
        // The source is recycled only when a separate scaled bitmap was produced and the source is
        // not the drawable's own bitmap.
        if (scaled != bitmap && (drawable as? BitmapDrawable)?.bitmap !== bitmap) bitmap.recycle()
        return scaled.asImageBitmap()
    }

    /**
     * The receiver scan runs only when the manager path fails or returns nothing; both results are
     * sorted by label before they are returned.
     */
    fun listEntries(context: Context): List<AppWidgetEntry> {
        val primary = runCatching { listViaAppWidgetManager(context) }
            .onFailure { e -> Log.w(TAG, "installedProviders 失败", e) }
            .getOrDefault(emptyList())
        if (primary.isNotEmpty()) {
            Log.d(TAG, "标准路径列出 ${primary.size} 个小组件")
            return primary.sortedBy { it.label }
        }
        val fallback = runCatching { listViaReceivers(context) }
            .onFailure { e -> Log.w(TAG, "接收器扫描失败", e) }
            .getOrDefault(emptyList())
        Log.d(TAG, "兜底扫描到 ${fallback.size} 个小组件")
        return fallback.sortedBy { it.label }
    }

    private fun listViaAppWidgetManager(context: Context): List<AppWidgetEntry> {
        val manager = AppWidgetManager.getInstance(context)
        val density = context.resources.displayMetrics.densityDpi
        // Each provider is mapped independently; label, preview and icon loading are each wrapped,
        // so one failing resource does not drop the entry.
        return manager.installedProviders.map { info ->
            val label = runCatching { info.loadLabel(context.packageManager) }.getOrNull()
                ?: info.provider.className.substringAfterLast('.')
            // Falls back to the provider icon; if both fail, drawableToPreview(null) yields a null
            // preview.
            val rawPreview = runCatching { info.loadPreviewImage(context, density) }.getOrNull()
                ?: runCatching { info.loadIcon(context, density) }.getOrNull()
            AppWidgetEntry(
                label = label,
                provider = info.provider.flattenToString(),
                preview = drawableToPreview(rawPreview),
                minWidthDp = (info.minWidth / context.resources.displayMetrics.density).toInt(),
                minHeightDp = (info.minHeight / context.resources.displayMetrics.density).toInt(),
            )
        }
    }

    /**
     * 兜底：扫描声明 APPWIDGET_UPDATE action 的广播接收器来列出小组件。
     * 同一组件只保留第一次出现；处理失败的接收器被跳过；没有预览图时用应用图标。
     */
    private fun listViaReceivers(context: Context): List<AppWidgetEntry> {
        val pm = context.packageManager
        val action = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        @Suppress("DEPRECATION")
        val receivers = pm.queryBroadcastReceivers(action, PackageManager.GET_META_DATA)
            ?: return emptyList()
        // Keyed by flattened component name, so duplicate receivers are detected; insertion order
        // is kept, though callers re-sort by label.
        val out = LinkedHashMap<String, AppWidgetEntry>()
        for (resolveInfo in receivers) {
            // Any exception for one receiver, such as a missing package in
            // getResourcesForApplication, skips only that receiver; return@runCatching likewise
            // ends just this iteration.
            runCatching {
                val actInfo = resolveInfo.activityInfo ?: return@runCatching
                val pkg = actInfo.packageName
                val component = ComponentName(pkg, actInfo.name)
                val flat = component.flattenToString()
                if (out.containsKey(flat)) return@runCatching
                val label = runCatching { resolveInfo.loadLabel(pm)?.toString() }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: actInfo.name.substringAfterLast('.')
                // This meta-data entry points to the provider XML; 0 means none, so sizes stay 0
                // and the preview falls back to the app icon.
                val providerXmlRes = actInfo.metaData?.getInt("android.appwidget.provider", 0) ?: 0
                var minWidthDp = 0
                var minHeightDp = 0
                var previewImage: ImageBitmap? = null
                if (providerXmlRes != 0) {
                    val res = pm.getResourcesForApplication(pkg)
                    val xpp = res.getXml(providerXmlRes)
                    try {
                    val attrs = Xml.asAttributeSet(xpp)
                    // Advances past the document start to the root element; if the document ends
                    // first, the START_TAG check below skips attribute reading.
                    while (xpp.next() != XmlPullParser.START_TAG && xpp.eventType != XmlPullParser.END_DOCUMENT) {
                        // 跳到第一个起始标签
                    }
                    if (xpp.eventType == XmlPullParser.START_TAG) {
                        // Values are read by position in this array: index 0 is minWidth, 1 is
                        // minHeight, 2 is previewImage.
                        val tp = res.obtainAttributes(
                            attrs,
                            intArrayOf(
                                android.R.attr.minWidth,
                                android.R.attr.minHeight,
                                android.R.attr.previewImage,
                            ),
                        )
                        val dm = context.resources.displayMetrics.density
                        minWidthDp = (tp.getDimensionPixelSize(0, 0) / dm).toInt()
                        minHeightDp = (tp.getDimensionPixelSize(1, 0) / dm).toInt()
                        val previewRes = tp.getResourceId(2, 0)
                        // Recycled only after all three values are read; previewRes is an int
                        // copy, so it stays usable afterwards.
                        tp.recycle()
                        if (previewRes != 0) {
                            val drawable = runCatching { res.getDrawable(previewRes, null) }.getOrNull()
                            previewImage = drawableToPreview(drawable)
                        }
                    }
                    } finally {
                        xpp.close()
                    }
                }
                if (previewImage == null) {
                    previewImage = runCatching { drawableToPreview(pm.getApplicationIcon(pkg)) }.getOrNull()
                }
                out[flat] = AppWidgetEntry(
                    label = label, provider = flat,
                    preview = previewImage,
                    minWidthDp = minWidthDp, minHeightDp = minHeightDp,
                )
            }
        }
        return out.values.toList()
    }

    /**
     * Returns null both when no installed provider matches the flattened name and when the lookup
     * throws.
     */
    fun providerFromString(context: Context, flat: String): AppWidgetProviderInfo? = runCatching {
        AppWidgetManager.getInstance(context).installedProviders
            .firstOrNull { it.provider.flattenToString() == flat }
    }.getOrNull()

    /** 返回分配到的 appWidgetId 与是否已获绑定权限（false 时需要系统授权对话框）。 */
    fun allocate(context: Context, providerFlat: String): Pair<Int, Boolean> {
        // An unparsable name returns the failure pair without allocating an id.
        val provider = ComponentName.unflattenFromString(providerFlat) ?: return -1 to false
        val manager = AppWidgetManager.getInstance(context)
        // Declared outside runCatching so the failure branch can delete an id that was allocated
        // before binding threw; if allocation itself threw, it stays -1 and release ignores it.
        var id = -1
        return runCatching {
            id = host(context).allocateAppWidgetId()
            val allowed = manager.bindAppWidgetIdIfAllowed(id, provider)
            id to allowed
        }.getOrElse {
            release(id)
            -1 to false
        }
    }

    fun isBound(context: Context, appWidgetId: Int): Boolean {
        // Negative ids, such as the -1 that allocate returns on failure, are treated as unbound
        // without querying the manager.
        if (appWidgetId < 0) return false
        return runCatching {
            AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId) != null
        }.getOrDefault(false)
    }

    fun release(appWidgetId: Int) {
        if (appWidgetId < 0) return
        runCatching { host?.deleteAppWidgetId(appWidgetId) }
    }

    /**
     * 获取（或新建）[AppWidgetHostView]，并按给定像素尺寸更新小组件大小。
     * @param widthPx / heightPx 目标宽高（像素）
     */
    @Synchronized
    fun obtainView(
        context: Context,
        appWidgetId: Int,
        widthPx: Float,
        heightPx: Float,
    ): AppWidgetHostView? {
        if (appWidgetId < 0) return null
        // The cache is locked separately from this object because onProvidersChanged clears it
        // under the map's own lock.
        val cached = synchronized(viewCache) { viewCache[appWidgetId] }
        val host = host(context)
        // The inner return null leaves obtainView itself, so an id with no provider info (not
        // bound) produces no view and nothing is cached.
        val view = cached ?: runCatching {
            val info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId)
                ?: return null
            host.createView(context, appWidgetId, info)
        }.getOrNull() ?: return null
        // Also reached for cached views, where it just rewrites the same entry.
        synchronized(viewCache) { viewCache[appWidgetId] = view }
        // 复用时先从旧父容器摘除，由调用方重新添加。
        (view.parent as? ViewGroup)?.removeView(view)
        val density = context.resources.displayMetrics.density
        // Example: 540px at density 3 becomes 180dp; sizes under 1dp are raised to 1 so the widget
        // never receives a zero size.
        val wDp = (widthPx / density).toInt().coerceAtLeast(1)
        val hDp = (heightPx / density).toInt().coerceAtLeast(1)
        runCatching {
            // The same dp pair is passed as both minimum and maximum, with an empty options
            // bundle; a failure here still returns the view.
            view.updateAppWidgetSize(Bundle(), wDp, hDp, wDp, hDp)
        }
        return view
    }

    /** 构造一个“绑定小组件”的系统授权 Intent。 */
    fun bindIntent(appWidgetId: Int, providerFlat: String? = null): Intent {
        // If providerFlat is null or cannot be parsed, the intent carries only the appWidgetId.
        return Intent(AppWidgetManager.ACTION_APPWIDGET_BIND).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            if (providerFlat != null) {
                ComponentName.unflattenFromString(providerFlat)?.let {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, it)
                }
            }
        }
    }
}
