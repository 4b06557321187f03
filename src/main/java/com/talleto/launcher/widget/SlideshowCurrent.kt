package com.talleto.launcher.widget

/** 幻灯片当前画面对应的字串，按 key 存放 */
object SlideshowCurrent {
    /**
     * Plain map: writes here do not trigger any Compose recomposition.
     */
    val docs = mutableMapOf<String, String>()
}
