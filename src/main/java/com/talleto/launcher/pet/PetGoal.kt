package com.talleto.launcher.pet

// --- 目标 / 命令 --------------------------------------------------------

/**
 * 宠物的"想去哪儿 / 想干嘛"。
 */
sealed class PetGoal {
    /** 原地待命 */
    object None : PetGoal()
    /** 走到某个世界坐标 */
    data class Point(val wx: Float, val wy: Float, val speed: Float = 90f) : PetGoal()
    /** 针对某个 widget 做某个动作 */
    data class WidgetTarget(val widgetId: String, val act: WidgetAct) : PetGoal()
    /** 去某一条边 */
    data class EdgeSide(val side: Int) : PetGoal()
    /** 到屏顶 */
    object TopSwing : PetGoal()
    /** 出场 */
    object ComeOut : PetGoal()
    /** 通过某 widget 打开 app */
    data class OpenApp(val widgetId: String, val packageName: String) : PetGoal()
    /** 回窝 */
    object GoHome : PetGoal()
    /** 醒过来 */
    object WakeUp : PetGoal()
    /** 去某 widget 取星星 */
    data class PickStar(val widgetId: String) : PetGoal()
}
