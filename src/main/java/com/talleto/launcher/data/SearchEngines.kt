/*
 * Holds four search engines with query URL templates; byId resolves an id, falling back to the
 * first entry.
 */
package com.talleto.launcher.data

object SearchEngines {
    /**
     * %s 占位符会被 query 替换。
     */
    data class Engine(val id: String, val name: String, val template: String)

    const val BAIDU = "baidu"

    const val GOOGLE = "google"
    const val BING = "bing"
    const val DUCKDUCKGO = "duckduckgo"
    const val DEFAULT = BAIDU

    val ALL = listOf(
        Engine(
            BAIDU,
            "百度",
            "https://www.baidu.com/s?wd=%s"
        ),
        Engine(
            GOOGLE,
            "谷歌",
            "https://www.google.com/search?q=%s"
        ),
        Engine(
            BING,
            "必应",
            "https://www.bing.com/search?q=%s"
        ),
        Engine(
            DUCKDUCKGO,
            "DuckDuckGo",
            "https://duckduckgo.com/?q=%s"
        )
    )

    /**
     * Null or unknown ids return ALL.first(); for example, byId("yahoo") gives the Baidu engine,
     * which is also DEFAULT.
     */
    fun byId(id: String?): Engine = ALL.find { it.id == id } ?: ALL.first()

    /**
     * Lets callers reject null or unknown ids that byId would silently replace.
     */
    fun isValid(id: String?): Boolean = ALL.any { it.id == id }
}
