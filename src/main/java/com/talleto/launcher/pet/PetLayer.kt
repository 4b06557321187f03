package com.talleto.launcher.pet

// --- 图层：UNDER 在 widget 之下；OVER 在 widget 之上 ---------

enum class PetLayer { UNDER, OVER }
