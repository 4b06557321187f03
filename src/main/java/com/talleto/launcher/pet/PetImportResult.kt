/*
 * An import either succeeds with an id, a name and a pack count, or fails with a reason.
 */
package com.talleto.launcher.pet

/** 导入结果 */
sealed class PetImportResult {
    data class Success(val id: String, val name: String, val packs: Int) : PetImportResult()
    data class Error(val reason: String) : PetImportResult()
}
