package com.talleto.launcher.pet

/** 宠物锚点：FEET / TOP / LEFT / RIGHT / BOTTOM。 */
enum class PetAnchor { FEET, TOP, LEFT, RIGHT, BOTTOM }
