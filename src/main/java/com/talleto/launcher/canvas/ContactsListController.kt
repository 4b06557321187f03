/*
 * Moves the contacts list so a letter's header row sits at the top, halting any running fling
 * first.
 */
package com.talleto.launcher.canvas

import android.widget.ListView

internal class ContactsListController(
    val listView: ListView,
    val adapter: ContactsAdapter,
    private val physics: ContactsTouchPhysics,
) {

    /** 跳到指定字母的首条联系人，用的是 ListView 自带定位。 */
    fun jumpToLetter(letter: String) {
        physics.stopFling()   // 跳转即清惯性，免得动画帧把位置又甩走
        // The result is -1 when no row has that letter as its header, and the jump is then
        // skipped.
        val target = adapter.rows.indexOfFirst { it.header == letter }
        if (target < 0) return
        listView.setSelectionFromTop(target, 0)
    }
}
