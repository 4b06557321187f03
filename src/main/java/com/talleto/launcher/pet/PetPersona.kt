package com.talleto.launcher.pet

/** 人设：角色描述与风格。 */
class PetPersona(
    val char: String = "银白长发少女",
    val style: String = "",
)
