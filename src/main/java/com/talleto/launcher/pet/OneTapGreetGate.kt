package com.talleto.launcher.pet

/** 一键带走时压制被动问候。 */
object OneTapGreetGate { @Volatile var suppress = false }
