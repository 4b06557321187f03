/*
 * Unit checks of the rules the pet acts on. ChatController's private parseReply is reached by
 * reflection and judged through ChatReply's toString. The minute-of-day windows come from
 * inSleepWindow and mealWindow. Market hours come from StockFetcher.isTradingHours for instants
 * given in Beijing time.
 */
package com.talleto.launcher.pet

import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the pet's jobs rest on: the AI reply, the day's rhythm, the market hours. */
@RunWith(RobolectricTestRunner::class)
class PetRulesTest {
    /**
     * Only the receiver for the reflected call; the Unconfined scope and default config start no
     * other work here.
     */
    private val chat = ChatController(RuntimeEnvironment.getApplication(), CoroutineScope(Dispatchers.Unconfined), { PetAiConfig() }, LocalRuleBrain())
    /**
     * parseReply is private, so it is opened with isAccessible before invoke.
     */
    private val parse = ChatController::class.java.getDeclaredMethod("parseReply", String::class.java).apply { isAccessible = true }

    /**
     * Compares the ChatReply's toString; a null result stays null.
     */
    private fun reply(content: String): String? = parse.invoke(chat, content)?.toString()

    @Test
    fun replyGivesSayActionAndShyFromItsJsonCutTo120() {
        // The JSON object is cut out of the surrounding text, and say is trimmed.
        assertEquals("ChatReply(say=hi, action=dance, shy=true)", reply("好的 {\"say\":\" hi \",\n\"action\":\"dance\",\"shy\":true} ~"))
        assertEquals("ChatReply(say=just words, action=, shy=false)", reply("just words"))
        // Braces in the wrong order are not parsed; the whole text becomes say.
        assertEquals("ChatReply(say=} {broken, action=, shy=false)", reply("} {broken"))
        // A 200-character say is cut to its first 120 characters.
        assertEquals("ChatReply(say=${"啊".repeat(120)}, action=, shy=false)", reply("{\"say\":\"${"啊".repeat(200)}\"}"))
        assertNull(reply(" \n "))
    }

    @Test
    fun sleepsFrom23To7AndEatsAtNoonAndSix() {
        // Minutes of the day: 1380 (23:00) and 419 (06:59) are sleep, 420 (07:00) and 1379 (22:59)
        // are not, so the window is [23:00, 07:00).
        assertEquals(listOf(true, true, false, false), listOf(23 * 60, 7 * 60 - 1, 7 * 60, 23 * 60 - 1).map(::inSleepWindow))
        // 720 (12:00) gives lunch, 780 (13:00) gives nothing, 1139 (18:59) gives dinner and 1140
        // (19:00) gives nothing.
        assertEquals(listOf("lunch", null, "dinner", null), listOf(12 * 60, 13 * 60, 18 * 60 + 59, 19 * 60).map(::mealWindow))
    }

    @Test
    fun stockRoundsOnlyInBeijingTradingHours() {
        // The instant is built in the Asia/Shanghai zone, so the result does not depend on the
        // test machine's zone; 9:35 and 13:00 open, 11:30 and 15:00 are closed, and the weekend is
        // closed.
        fun at(day: Int, h: Int, m: Int) = StockFetcher.isTradingHours(
            ZonedDateTime.of(2024, 1, day, h, m, 0, 0, ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli())
        // 2024-01-02 is a Tuesday, 2024-01-06 a Saturday.
        assertEquals(listOf(false, true, false, true, false), listOf(at(2, 9, 34), at(2, 9, 35), at(2, 11, 30), at(2, 13, 0), at(2, 15, 0)))
        assertFalse(at(6, 10, 0))
        assertTrue(at(2, 14, 59))
    }
}
