package com.talleto.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.Display
import androidx.activity.compose.ComposeHost
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.pet.OneTapGreetGate
import com.talleto.launcher.update.AppUpdateHub
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDisplayManager
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/** Runs the main looper for [ms] of fake time, so posted frames, effects and animations run. */
fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Starts MainActivity through its lifecycle, as Android does, on a display with a device's refresh
 * modes. Unless [guide] is asked for, the first-run guide counts as finished, as after a first day.
 */
fun startMain(guide: Boolean = false): ActivityController<MainActivity> {
    // Each test is a fresh start of the program: no update found by an earlier test is pending,
    // and no setup flow of one holds back the pet's greeting.
    AppUpdateHub.pending.value = null
    OneTapGreetGate.suppress = false
    if (!guide) runBlocking { LauncherRepository.setFirstRunGuideDone(RuntimeEnvironment.getApplication(), true) }
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1, 720, 1560, 60f), Display.Mode(2, 720, 1560, 120f))
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle(500)
    return controller
}

/**
 * Installs a launchable app (with [label], if given), as the package manager lists it to launchers,
 * and tells the running program as Android does.
 */
fun installApp(pkg: String, label: String? = null): ComponentName {
    val app = RuntimeEnvironment.getApplication()
    val pm = shadowOf(app.packageManager)
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main).nonLocalizedLabel = label
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null)))
    return main
}

/** A finger held down at one point until the long-press time has passed, then lifted. */
fun ComposeHost.hold(x: Float, y: Float) {
    press(x, y)
    idle(800)
    release(x, y)
    idle(300)
}

val ActivityController<MainActivity>.host: ComposeHost get() = get().composeHost!!

/** Agrees to the first-run terms, as a user does on the first start. */
fun agreeToTerms(host: ComposeHost) {
    host.click("已阅读并同意")
    idle(500)
}

/**
 * Runs [block] as the program runs its work: in a coroutine on the main thread, idling the main
 * looper until it ends (so its IO parts and its hops back to Main both proceed).
 */
fun <T> runMain(timeoutMs: Long = 30_000, block: suspend CoroutineScope.() -> T): T {
    val job = CoroutineScope(Dispatchers.Main).async(block = block)
    val end = System.currentTimeMillis() + timeoutMs
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(10)
        Thread.sleep(2)
    }
    return runBlocking { job.await() }
}

/** Waits (idling the main looper) until [done] holds, for work on Dispatchers.IO. */
fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

/** The ARGB colour of one pixel of the current frame. */
fun ComposeHost.pixel(x: Int, y: Int): Int = org.jetbrains.skia.Bitmap.makeFromImage(render()).getColor(x, y)
