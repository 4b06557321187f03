package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage

// 按名称在可打开的应用候选中查找，找到回 (id, 包名)
internal class AppCandidateLookup(
  private val widgets: MutableState<List<WidgetData>>,
  private val notifications: Map<String, List<NotifyMessage>>,
  private val dockBars: MutableState<List<DockBarData>>,
) : Function1<String, Pair<String, String>?> {
  override fun invoke(name: String): Pair<String, String>? {
                // An exact match is preferred over a substring match, wherever it appears.
                // An empty name matches the first candidate with any
                // label.
                val candidates = PetAppCandidates.openAppCandidates(widgets, notifications, dockBars).toList()
                val hit = candidates.firstOrNull { it.label == name }
                    ?: candidates.firstOrNull { it.label?.contains(name) == true }
                // A missing package name becomes "", so null means only that nothing matched.
                return hit?.let { it.id to (it.packageName ?: "") }
            }
}
