package com.talleto.launcher.pet

/** 形象清单的一项：档案 + 是否有帧目录可用 + 是否来自导入目录。 */
data class ProfileInfo(val profile: PetProfile, val available: Boolean, val externalSrc: Boolean = false) {
    /** 导入的宠物包（可删除）。 */
    val imported: Boolean get() = externalSrc
}
