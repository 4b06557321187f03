/*
 * Drives the first-run terms gate through the UI. The tests check which tab's text is shown, that
 * declining takes two steps before the activity finishes, and that agreeing is stored by
 * FirstRunConsent, so the next start shows no agree button.
 */
package com.talleto.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    @Test
    fun firstStartShowsTheTermsAndTheirTabs() {
        val host = startMain().host
        assertTrue(host.texts().any { it.contains("《用户协议》") })
        host.click("隐私政策")
        idle(300)
        assertTrue(host.texts().any { it.contains("《隐私政策》") })
        // Only the selected tab's text is shown.
        assertFalse(host.texts().any { it.contains("《用户协议》") })
    }

    @Test
    fun declineAsksFirstAndOnlyExitFinishes() {
        val controller = startMain()
        val host = controller.host
        host.click("不同意并退出")
        idle(300)
        assertTrue(host.texts().contains("确认退出？"))
        // Going back from the confirmation closes it and leaves the activity running.
        host.click("返回")
        idle(300)
        assertFalse(host.texts().contains("确认退出？"))
        assertFalse(controller.get().isFinishing)

        host.click("不同意并退出")
        idle(300)
        host.click("退出应用")
        idle(300)
        assertTrue(controller.get().isFinishing)
        // Exiting does not store agreement.
        assertFalse(FirstRunConsent.isAgreed(controller.get()))
    }

    @Test
    fun agreeingIsStoredAndTheNextStartSkipsTheGate() {
        val controller = startMain()
        agreeToTerms(controller.host)
        assertTrue(FirstRunConsent.isAgreed(controller.get()))
        assertFalse(controller.host.texts().contains("已阅读并同意"))
        // The first activity is torn down, so the second start can see only the stored agreement.
        controller.pause().stop().destroy()

        val second = startMain()
        assertEquals(emptyList<String>(), second.host.texts().filter { it == "已阅读并同意" })
    }
}
