/*
 * Adapts a String callback so each new search text is written into the shared appQuery state
 * through SettingsSheetLambda17.setAppQuery.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1

/** 搜索框输入变化时，把新文本写回 appQuery 状态。 */
internal class AppQueryChangeHandler(
    private val appQueryDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(query: String) {
        SettingsSheetLambda17.setAppQuery(appQueryDelegate, query)
    }
}
