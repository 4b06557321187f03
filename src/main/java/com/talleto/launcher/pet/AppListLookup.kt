/*
 * Default app-list lookup: every key string maps to a null list.
 */
package com.talleto.launcher.pet

/** 默认：没有可用的应用列表，始终返回 null。 */
internal object AppListLookup : (String) -> List<String>? {
    override fun invoke(it: String): List<String>? = null
}
