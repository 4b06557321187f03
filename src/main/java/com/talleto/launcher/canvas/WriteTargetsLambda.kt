/*
 * Builds the widget transform that HidePickBindAction applies, binding trigger pick.second to a
 * HIDE_WIDGETS action over the chosen ids.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetAction
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetEvents

internal class WriteTargetsLambda(
    private val pick: Pair<String, String>,
    private val ids: Set<String>,
) : (WidgetData) -> WidgetData {
    /**
     * Null events start from an empty WidgetEvents(). anim keeps the existing action's flag for
     * that trigger, else false. For ids {"a","b"} the value is "a,b", in the set's iteration
     * order.
     */
    override fun invoke(w: WidgetData): WidgetData =
        w.copy(
            events = (w.events ?: WidgetEvents())
                .withTrigger(
                    pick.second,
                    WidgetAction(
                        kind = "HIDE_WIDGETS",
                        value = ids.joinToString(","),
                        anim = w.events?.actionFor(pick.second)?.anim == true,
                    ),
                ),
        )
}
