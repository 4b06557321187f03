package com.talleto.launcher.pet

/** 一键带走的步骤。 */
enum class OneTapPhase { IDLE, WAIT_NET, SWITCHES, NAMES, WAIT_CODE }
