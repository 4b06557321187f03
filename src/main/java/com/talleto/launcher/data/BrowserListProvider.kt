/*
 * Builds a deduplicated, sorted list of installed apps that can open web links, leaving out the
 * calling app, and loads app icons off the main thread. loadBrowsers makes two passes that feed
 * addBrowser and one shared map keyed by package name. The first pass takes every activity that
 * resolves a browsable https VIEW intent. The second pass checks launcher apps that the first pass
 * missed. Labels come from appLabel, and any failure in the whole process gives an empty list.
 */
package com.talleto.launcher.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BrowserListProvider {
    data class BrowserInfo(val packageName: String, val label: String)

    fun loadBrowsers(context: Context): List<BrowserInfo> {
        return runCatching {
            val pm = context.packageManager
            val selfPackage = context.packageName
            val browsableIntent = Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://www.example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
            // Keying by package collapses several matching activities into one entry, and
            // insertion order decides which entries come first before sorting.
            val results = LinkedHashMap<String, String>()

            val browsableViewers = runCatching {
                // MATCH_ALL widens the query beyond default-only matches, and a failed query
                // counts as finding nothing.
                pm.queryIntentActivities(browsableIntent, PackageManager.MATCH_ALL)
            }.getOrDefault(emptyList())
            browsableViewers.forEach { resolveInfo ->
                val packageName = resolveInfo.activityInfo?.packageName ?: return@forEach
                addBrowser(
                    selfPackage = selfPackage,
                    results = results,
                    packageName = packageName,
                    label = appLabel(pm, packageName, packageName)
                )
            }

            // Launcher apps not found above that still handle web links
            val launcherApps = runCatching {
                pm.queryIntentActivities(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                    0
                )
            }.getOrDefault(emptyList())
            launcherApps.forEach { resolveInfo ->
                val packageName = resolveInfo.activityInfo?.packageName ?: return@forEach
                if (packageName == selfPackage || results.containsKey(packageName)) return@forEach
                val handlesHttp = runCatching {
                    // Pinning a copy of the browsable intent to one package asks whether that app
                    // itself resolves the link; an empty result means it does not.
                    pm.queryIntentActivities(Intent(browsableIntent).setPackage(packageName), 0)
                }.getOrDefault(emptyList()).isNotEmpty()
                if (handlesHttp) {
                    addBrowser(
                        selfPackage = selfPackage,
                        results = results,
                        packageName = packageName,
                        label = appLabel(pm, packageName, packageName)
                    )
                }
            }

            results.map { BrowserInfo(it.key, it.value) }
                .sortedWith { a, b -> Collator.getInstance(Locale.CHINA).compare(a.label, b.label) }
        }.getOrElse {
            emptyList()
        }
    }

    /** 浏览器图标；读不到返回 null。 */
    suspend fun loadIconBitmap(pm: PackageManager, packageName: String): ImageBitmap? = withContext(Dispatchers.IO) {
        // getApplicationIcon throws for a missing package, so that case and any bitmap conversion
        // failure become null.
        runCatching { pm.getApplicationIcon(packageName).toBitmap().asImageBitmap() }.getOrNull()
    }

    private fun addBrowser(
        selfPackage: String,
        results: MutableMap<String, String>,
        packageName: String,
        label: String
    ) {
        // Because existing keys are never overwritten, the first label stored for a package is the
        // one kept.
        if (packageName.isBlank() || packageName == selfPackage || results.containsKey(packageName)) return
        results[packageName] = label
    }

    private fun appLabel(pm: PackageManager, packageName: String, fallback: String): String {
        return runCatching {
            // Every caller passes the package name as the fallback, so a failed lookup shows the
            // package name.
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        }.getOrDefault(fallback)
    }
}
