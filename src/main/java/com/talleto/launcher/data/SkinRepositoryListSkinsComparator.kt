/*
 * Orders SkinInfo entries alphabetically by name, ignoring case through locale-independent
 * lowercasing.
 */
package com.talleto.launcher.data

import java.util.Locale

class SkinRepositoryListSkinsComparator : Comparator<SkinInfo> {
    override fun compare(
        a: SkinInfo,
        b: SkinInfo
    ): Int = compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
