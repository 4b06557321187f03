package com.talleto.launcher.canvas

/** 轴缩放结果：两轴缩放值与相对位移。 */
class PinchAxis(val scaleX: Float, val scaleY: Float, val relMotionX: Float, val relMotionY: Float)
