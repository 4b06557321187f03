package com.talleto.launcher

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The README's start: builds MainActivity through its lifecycle under Robolectric, saves
 * target/screens/0-start.png, then applies the steps of -Dsteps (separated by ';') and saves a PNG
 * after each: `tap:LABEL`, `tap:X,Y`, `hold:X,Y` (a long press), `text:TEXT` (into the first text
 * field), `swipe:X1,Y1,X2,Y2`, `app:PACKAGE=LABEL` (installs a launchable app), `back`, `wait:MS`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartExample {
    @Test
    fun start() {
        val controller = startMain(guide = true)
        val host = controller.host
        settle()
        val dir = File("target/screens").apply { mkdirs() }
        host.savePng(File(dir, "0-start.png"))
        val steps = System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)
        steps.forEachIndexed { i, step ->
            val arg = step.substringAfter(':', "")
            val numbers = arg.split(',').mapNotNull { it.trim().toFloatOrNull() }
            when (step.substringBefore(':')) {
                "tap" -> if (numbers.size == 2) host.tap(numbers[0], numbers[1]) else host.click(arg)
                "hold" -> host.hold(numbers[0], numbers[1])
                "text" -> host.typeText(arg)
                "app" -> installApp(arg.substringBefore('='), arg.substringAfter('=', "").ifEmpty { null })
                "swipe" -> host.swipe(numbers[0], numbers[1], numbers[2], numbers[3])
                "back" -> @Suppress("DEPRECATION") controller.get().onBackPressed()
                "wait" -> idle(arg.toLong())
                else -> error("unknown step: $step")
            }
            settle()
            host.savePng(File(dir, "${i + 1}-${step.substringBefore(':')}.png"))
            println("step ${i + 1} ($step): ${host.texts().take(12)}")
        }
        println("screens: ${dir.absolutePath}")
    }

    /** Half a second of real and looper time, so work on other threads (settings, files) lands too. */
    private fun settle() = repeat(20) {
        Thread.sleep(25)
        idle(25)
    }
}
