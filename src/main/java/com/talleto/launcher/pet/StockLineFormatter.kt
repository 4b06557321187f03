/*
 * Formats one quote into a broadcast line; usable wherever a (Quote) -> CharSequence is expected.
 */
package com.talleto.launcher.pet

/** 股票播报行格式化：名称(代码) + 现价 + 涨跌幅百分比。 */
object StockLineFormatter : (StockFetcher.Quote) -> CharSequence {
    override fun invoke(q: StockFetcher.Quote): CharSequence =
        "${q.name}(${q.code}) 现价 ${q.price} 元，涨跌 ${q.changePct}%"
}
