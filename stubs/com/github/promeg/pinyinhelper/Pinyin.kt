// Stand-in for TinyPinyin's Pinyin (not served by any registry here): the called members, handed on
// to pinyin4j. Readings are upper case without tones, as TinyPinyin gives them.
package com.github.promeg.pinyinhelper

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

object Pinyin {
    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.UPPERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    @JvmStatic
    fun isChinese(c: Char): Boolean = c.code in 0x4E00..0x9FA5 || c.code == 0x3007

    @JvmStatic
    fun toPinyin(c: Char): String =
        if (isChinese(c)) PinyinHelper.toHanyuPinyinStringArray(c, format)?.firstOrNull() ?: c.toString() else c.toString()
}
