/*
 * Tests the app's update check and its launch report against two local sites: UpdateSite serves
 * one release, and StatsSite records each ping it gets. Each test starts the launcher, agrees to
 * the terms and moves fake time on so the delayed report and the automatic check fall due. It then
 * waits in real time until both have reached their sites. One test serves a newer release that is
 * required, and the other serves the build's own version and follows up with a manual check and a
 * second launch report.
 */
package com.talleto.launcher.update

import com.talleto.launcher.agreeToTerms
import com.talleto.launcher.host
import com.talleto.launcher.idle
import com.talleto.launcher.startMain
import com.talleto.launcher.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import sites.LocalSites
import sites.Release
import sites.StatsSite
import sites.UpdateSite

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val updates = UpdateSite(Release(1, "1.0"))
    private val stats = StatsSite()
    private lateinit var sites: LocalSites

    @Before
    fun serve() {
        // The hub is reached statically, so any pending update left by an earlier test is cleared
        // first.
        AppUpdateHub.dismiss()
        sites = LocalSites().host("updates.example", updates).host("stats.launcher.example", stats)
    }

    @After
    fun stop() = sites.close()

    /** Starts the launcher, agrees to the terms and lets the delayed launch report and auto check run. */
    private fun startAndWaitForTheCheck() = startMain().also { main ->
        agreeToTerms(main.host)
        // Fake time makes the delayed work due, but the HTTP requests need real time, hence the
        // wait on the stored check time and a recorded ping.
        idle(8_000)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_update", 0)
        waitUntil { prefs.getLong("last_check_ms", 0) > 0 && stats.pings.isNotEmpty() }
        idle(500)
    }

    @Test
    fun newerVersionOpensTheUpdateDialogForcedWhenTheBuildIsTooOld() {
        // The other test shows that release 1 / "1.0" matches the build, so version code 2 is
        // newer, and minVersionCode 2 lies above the build, which makes the update required.
        updates.release = Release(2, "1.1", notes = "修复若干问题", minVersionCode = 2)
        val main = startAndWaitForTheCheck()
        waitUntil { AppUpdateHub.pending.value != null }
        val texts = main.host.texts()
        assertTrue(texts.toString(), texts.contains("发现新版本 v1.1"))
        assertTrue(texts.contains("本次为必需更新（修复重要问题），请更新后继续使用。"))
        assertFalse(texts.contains("下次再说"))
    }

    @Test
    fun equalVersionOpensNoDialogAndTheInstallIsReportedOnce() {
        val main = startAndWaitForTheCheck()
        assertFalse(main.host.texts().any { it.startsWith("发现新版本") })
        // single() also fails unless exactly one ping arrived.
        assertEquals("install", stats.pings.single()["ev"])
        assertEquals("1.0", stats.pings.single()["v"])

        runBlocking { AppUpdateHub.check(main.get(), manual = true) }
        idle()
        assertEquals("已是最新版本 v1.0", ShadowToast.getTextOfLatestToast())
        // A second launch report must not repeat the install ping; the sleep gives any request
        // real time to reach the site before the count.
        UsagePing.reportLaunch(main.get())
        Thread.sleep(500)
        assertEquals(1, stats.pings.size)
    }
}
