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
                // Exact and substring matches are tried in one pass, so an earlier partial match
                // beats a later exact one. An empty name matches the first candidate with any
                // label.
                val hit = _LauncherCanvasScreen24.openAppCandidates(widgets, notifications, dockBars)
                    .firstOrNull { it.label == name || (it.label?.contains(name) == true) }
                // A missing package name becomes "", so null means only that nothing matched.
                return hit?.let { it.id to (it.packageName ?: "") }
            }
}
