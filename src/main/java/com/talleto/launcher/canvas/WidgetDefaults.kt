/*
 * Gives every widget type a fixed default size in dp, as a pair of two float values.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetType

object WidgetDefaults {

    /**
     * As an expression with no else branch, this when must cover every WidgetType value, so adding
     * one fails compilation until it gets a size here.
     */
    fun sizeDpFor(type: WidgetType): Pair<Float, Float> = when (type) {
        // APP and CONTACT use the same 58 by 78 pair, so changing one leaves them unequal.
        WidgetType.APP     -> 58f to 78f
        WidgetType.TEXT    -> 140f to 48f
        WidgetType.IMAGE   -> 160f to 160f
        WidgetType.BUTTON  -> 120f to 56f
        WidgetType.FOLDER  -> 96f to 96f
        WidgetType.CLOCK   -> 68f to 90f
        WidgetType.DATE    -> 170f to 72f
        WidgetType.BATTERY -> 190f to 52f
        WidgetType.DRAWER       -> 120f to 52f
        WidgetType.CONTACTS     -> 64f to 64f
        WidgetType.APPWIDGET    -> 64f to 64f
        WidgetType.CONTACT      -> 58f to 78f
        WidgetType.WIFI        -> 170f to 130f // WiFi card
        WidgetType.CELL        -> 120f to 52f
        WidgetType.BLUETOOTH   -> 120f to 52f
        WidgetType.BRIGHTNESS  -> 120f to 52f
        WidgetType.VOLUME      -> 130f to 52f
        WidgetType.TORCH       -> 130f to 52f
        WidgetType.COMPASS     -> 110f to 52f
        // RAM is square at 110 by 110, unlike the other 110-first entries, which pair with 52.
        WidgetType.RAM         -> 110f to 110f
        WidgetType.STORAGE     -> 130f to 52f
        WidgetType.DND         -> 130f to 52f
        WidgetType.AIRPLANE    -> 110f to 52f
        WidgetType.ROTATE      -> 110f to 52f
        WidgetType.MOBILE_DATA -> 110f to 52f
        WidgetType.HOTSPOT     -> 110f to 52f
        WidgetType.TOGGLE_BUTTON -> 110f to 52f
        WidgetType.SHAPE         -> 64f to 64f   // shape block
        WidgetType.MESSAGE_ANCHOR -> 64f to 64f  // 消息气泡
        WidgetType.GLOBAL_SEARCH  -> 200f to 52f
        WidgetType.TASKBAR        -> 240f to 64f  // 任务栏
    }
}
