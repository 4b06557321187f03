package com.talleto.launcher.canvas

/** 添加目标。 */
internal sealed class AddTarget {
    /** 普通添加：加到桌面。 */
    object Desktop : AddTarget()
    /** 添加到某形状。 */
    data class Shape(val shapeId: String) : AddTarget()
    /** 放进固定栏。 */
    data class DockBar(val barId: String) : AddTarget()
    /** 放进固定栏文件夹。 */
    data class DockFolder(val barId: String, val itemId: String) : AddTarget()
    /** 放进桌面文件夹。 */
    data class Folder(val targetId: String) : AddTarget()
}
