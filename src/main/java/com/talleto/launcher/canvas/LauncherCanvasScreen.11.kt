/*
 * Each function takes a Compose state holder owned by its caller and either assigns or returns its
 * value, so the holder can be passed around instead of captured. None of them keeps state of its
 * own, checks its input or depends on call order. Writes go through the snapshot system, so any
 * composition or observer that read the same holder is notified and can redraw with the new value.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.IconPackInfo
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.Job

// Small helpers that write a value into a Compose state holder, plus one reader for launcher settings.

private fun setState32(state: MutableState<String>, value: String) {
    // The assignment replaces the whole string, with no append or merge, so passing an empty
    // string leaves the holder empty.
    state.value = value
}

private fun setState35(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState38(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState41(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState44(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    // A null value clears the pair; otherwise both strings are stored in one assignment, so
    // readers always see them together.
    state.value = value
}

private fun setState47(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState50(
    state: MutableState<PlacementPayload?>,
    value: PlacementPayload?
) {
    // Null clears any pending placement payload, and a non-null payload replaces the previous one
    // outright.
    state.value = value
}

private fun setState53(state: MutableState<AppAddRequest?>, value: AppAddRequest?) {
    state.value = value
}

private fun setState56(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState76(
    state: MutableState<List<ContactInfo>>,
    value: List<ContactInfo>
) {
    // The holder is typed as a read-only List, so a change only reaches readers when a whole new
    // list is assigned here.
    state.value = value
}

private fun setState85(state: MutableState<AddTarget>, value: AddTarget) {
    state.value = value
}

private fun setState91(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState94(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState97(
    state: MutableState<WidgetData?>,
    value: WidgetData?
) {
    state.value = value
}

private fun setState100(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState103(state: MutableState<TaskbarIconMenuTarget?>, value: TaskbarIconMenuTarget?) {
    state.value = value
}

private fun setState110(state: MutableState<List<AlignGuide>>, value: List<AlignGuide>) {
    state.value = value
}

private fun setState115(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setState124(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState127(
    state: MutableState<List<WidgetData>>,
    value: List<WidgetData>
) {
    state.value = value
}

private fun setState130(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState134(
    state: MutableState<Set<String>>,
    value: Set<String>
) {
    // Sets follow the same rule: to add or remove an id, build a new set, for example old plus one
    // id, and pass it in. An empty set is a valid value.
    state.value = value
}

private fun setState137(
    state: MutableState<Pair<String, String>?>,
    value: Pair<String, String>?
) {
    state.value = value
}

private fun setState140(
    state: MutableState<Set<String>>,
    value: Set<String>
) {
    state.value = value
}

private fun setState146(
    state: MutableState<Set<String>>,
    value: Set<String>
) {
    state.value = value
}

private fun setState149(
    state: MutableState<Set<String>>,
    value: Set<String>
) {
    state.value = value
}

private fun setState152(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState155(state: MutableState<MarqueeRect?>, value: MarqueeRect?) {
    state.value = value
}

private fun setState158(
    state: MutableState<Set<String>>,
    value: Set<String>
) {
    state.value = value
}

private fun setState161(
    state: MutableState<List<RecycleBinEntry>>,
    value: List<RecycleBinEntry>
) {
    state.value = value
}

private fun setState174(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState180(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState184(state: MutableState<Job?>, value: Job?) {
    // Storing a new Job only replaces the reference. The setter neither cancels nor joins the job
    // it overwrites, so the caller must deal with the old one if it should stop.
    state.value = value
}

private fun setState198(state: MutableState<LayoutSnapshot?>, value: LayoutSnapshot?) {
    state.value = value
}

private fun setState201(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun getState202(state: State<LauncherSettings>): LauncherSettings {
    // Reading value inside a composition or snapshot observer records a dependency, so that reader
    // runs again when the settings holder changes.
    return state.value
}

private fun setState229(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setState253(state: MutableState<ComponentPermissionHint?>, value: ComponentPermissionHint?) {
    state.value = value
}

private fun setState259(
    state: MutableState<Triple<Int, String, String>?>,
    value: Triple<Int, String, String>?
) {
    // A null triple clears the holder; otherwise the Int and both strings are written in one
    // assignment, so no reader sees a half-updated mix.
    state.value = value
}

private fun setState262(state: MutableState<AddTarget>, value: AddTarget) {
    state.value = value
}

private fun setState265(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState268(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState271(state: MutableState<ViewportState?>, value: ViewportState?) {
    state.value = value
}

private fun setState295(
    state: MutableState<Map<String, Boolean>>,
    value: Map<String, Boolean>
) {
    // The map is replaced as a whole, so a key missing from the new map is gone for readers,
    // whatever it held before.
    state.value = value
}

private fun setState316(
    state: MutableState<Map<String, Boolean>>,
    value: Map<String, Boolean>
) {
    state.value = value
}

private fun setState319(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState459(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState472(state: MutableState<List<IconPackInfo>>, value: List<IconPackInfo>) {
    // Passing an empty list clears the held icon packs; no entries are filtered or deduplicated
    // here.
    state.value = value
}
