/*
 * Stateless singleton whose single instance is shared by every caller of this pass-through.
 */
package com.talleto.launcher.canvas

/** 原样返回传入的 area 值。 */
internal object PropertyPanelAreaIdentity2 : (Int) -> Int {
    override fun invoke(area: Int): Int = area
}
