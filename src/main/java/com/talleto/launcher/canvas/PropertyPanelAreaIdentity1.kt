/*
 * Stateless singleton, so every caller shares one instance of this pass-through mapping.
 */
package com.talleto.launcher.canvas

/** 原样返回传入的 area 值。 */
internal object PropertyPanelAreaIdentity1 : (Int) -> Int {
    override fun invoke(area: Int): Int = area
}
