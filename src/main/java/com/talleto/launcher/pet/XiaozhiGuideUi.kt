package com.talleto.launcher.pet

/** UI state of the xiaozhi guide: the activation code shown to the user. */
data class XiaozhiGuideUi(
    val activationCode: String = "",
)
