/*
 * Holds two reusable composable row labels for the update actions, both in semibold text.
 */
package com.talleto.launcher.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsAppUpdateKt {
    // 字段本身被 @Composable 类型标注 → Kotlin 编译器自动把字面量 lambda 包成
    // androidx.compose.runtime.internal.composableLambdaInstance(...)，无须手动包装。
    val lambda1: @Composable RowScope.() -> Unit = { Text(text = "立即更新", fontWeight = FontWeight.SemiBold) }
    /**
     * This label reads "go to the official site to download", the alternative to the immediate
     * update label in lambda1.
     */
    val lambda2: @Composable RowScope.() -> Unit = { Text(text = "前往官网下载", fontWeight = FontWeight.SemiBold) }
}
