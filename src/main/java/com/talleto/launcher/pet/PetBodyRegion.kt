package com.talleto.launcher.pet

/** 点到的身体区域。 */
enum class PetBodyRegion(val zh: String) { HEAD("头"), CHEST("胸"), BELLY("肚子"), LEGS("腿") }
