package com.talleto.launcher.data

/**
 * 形状 widget 内部子类型。
 */
enum class ShapeKind { RECTANGLE, CIRCLE, STATUS_BAR }
