/*
 * Holds the pet's canned bubble lines and a few small pure helpers. tapRegionActions maps a body
 * region to the action ids that key TAP_ACTION_LINES. Other helpers test minute-of-day sleep and
 * meal windows, and pick a widget for the star gesture.
 */
package com.talleto.launcher.pet

// ─── 气泡与动作文案池 ───

/** 空闲时的内建气泡消息。 */
val BUBBLE_IDLE = listOf("嘿嘿~", "来抓我呀", "陪你玩~", "今天也要开心哦", "咻—", "啦啦啦", "看我的！")

/** 拍头气泡。 */
val TAP_LINES = listOf("嗨~", "怎么啦？", "戳戳", "在呢在呢", "嗯？")

// ─── 细粒度拍打区域 ───
// 点身体不同部位反应不同，按头/胸/腹/腿分区。
val REGION_TAP_LINES = mapOf(
    PetBodyRegion.HEAD to listOf("嘿嘿，头发放下来给你摸~", "摸摸头就当加油啦~", "再摸头发要乱啦", "被摸头，好开心…"),
    PetBodyRegion.CHEST to listOf("你、你想干嘛呀…", "干、干嘛突然戳人家…"),
    PetBodyRegion.BELLY to listOf("别戳肚子啦，痒！", "肚肚里装满了小饼干哦", "再戳肚子我要生气咯~"),
    PetBodyRegion.LEGS to listOf("腿是用来走路的~", "呀，好痒好痒！", "裙子不要掀嘛"),
)

/** 各拍打动作对应的气泡文案 */
val TAP_ACTION_LINES = mapOf(
    "tap_head" to listOf("摸摸头就当加油啦~", "嘿嘿，好舒服…", "被摸头，好开心…"),
    "tap_chest_angry" to listOf("竟敢戳我！打你哦！", "哼！欺负人！", "拍飞你哦——"),
    "tap_chest_kiss" to listOf("你、你想干嘛呀…", "干、干嘛啦突然…", "诶？你、你想做什么…"),
    "tap_belly" to listOf("哈哈哈哈——好痒！", "别戳肚子啦，痒！", "肚肚里装满了小饼干哦"),
    "tap_leg_kick" to listOf("踢飞你哦！", "再碰腿试试！", "哼——"),
    "tap_leg_shy" to listOf("呀…你、你干嘛呀…", "诶？！怎、怎么了…", "突、突然戳腿干嘛啦…"),
)

/** 拍打某区域时可选的动作 id。 */
fun tapRegionActions(region: PetBodyRegion): List<String> = when (region) {
    PetBodyRegion.HEAD -> listOf("tap_head")
    // CHEST and LEGS each offer two action ids for the caller to choose between, and every id
    // returned here has lines in TAP_ACTION_LINES.
    PetBodyRegion.CHEST -> listOf("tap_chest_angry", "tap_chest_kiss")
    PetBodyRegion.BELLY -> listOf("tap_belly")
    PetBodyRegion.LEGS -> listOf("tap_leg_kick", "tap_leg_shy")
}

/** 星星图案被摘走时的气泡。 */
val PICK_GOT_LINES = listOf("摘到啦~", "嘿嘿，抓到你啦", "给你摘的~", "咻，到手！")

/** 点开 App 时的气泡。 */
val OPEN_APP_PICK_LINES = listOf("点一下就好~", "指尖一点，这就开~", "帮你点开啦！")

/** 小熊点开 App 时的气泡。 */
val OPEN_APP_BEAR_LINES = listOf("接住！小熊必杀！", "看招，小熊出击！", "小熊炸弹，砰！")

/** 睡眠窗口：23:00–07:00。 */
fun inSleepWindow(minuteOfDay: Int): Boolean {
    // Clamping sends out-of-range input to an end that counts as asleep: -5 becomes 0 and 2000
    // becomes 1439.
    val m = minuteOfDay.coerceIn(0, 24 * 60 - 1)
    // The window wraps midnight, so the test is an OR: 1380 and 419 are in, 420 is out.
    return m >= 23 * 60 || m < 7 * 60
}

/** 挑一个当前在屏的小组件（优先中心在画面上方 60% 内的）。无则 null。
 *  尺寸口径：宽 < 0.4 画布宽、高 < 0.45 画布高。 */
fun pickStarTarget(ctx: PetContext): String? {
    // Sizes are floored at 1 so the ratio bounds below stay positive on a zero-size canvas.
    val w = ctx.canvasPx.width.coerceAtLeast(1).toFloat()
    val h = ctx.canvasPx.height.coerceAtLeast(1).toFloat()
    val onScreen = ctx.widgets.filter { (_, r) ->
        val cx = r.center.x
        val cy = r.center.y
        // On a 1000×2000 canvas, a 399×899 widget centred inside passes, but a 400-wide one fails.
        cx in 0f..w && cy in 0f..h && r.width < 0.4f * w && r.height < 0.45f * h
    }
    if (onScreen.isEmpty()) return null
    // This keeps centres with y under 0.6·h, under 1200 for a 2000-high canvas. When none qualify,
    // any on-screen widget is used.
    val lower = onScreen.filter { (_, r) -> r.center.y < 0.6f * h }
    val pool = lower.ifEmpty { onScreen }
    return pool.random().first
}

/** 用餐时段：12:00–13:00 为 "lunch"，18:00–19:00 为 "dinner"，其余为 null。 */
fun mealWindow(minuteOfDay: Int): String? = when (minuteOfDay) {
    in 12 * 60..(13 * 60 - 1) -> "lunch"
    in 18 * 60..(19 * 60 - 1) -> "dinner"
    else -> null
}
