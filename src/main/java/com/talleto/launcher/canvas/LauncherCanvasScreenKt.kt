/*
 * Wraps reads and writes of Compose MutableState holders for the launcher canvas screen, plus two
 * helpers with side effects: one loads contacts and one finishes the first-run guide. Each
 * accessor only returns or assigns state.value, so a read inside a composition still registers
 * with the snapshot system and a write notifies those readers. The caller creates and owns every
 * state object, and these functions keep no state of their own. loadContactsAsync and finishGuide
 * launch on a scope the caller passes in, so their background work ends when that scope is
 * cancelled.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.ContactListProvider
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns whatever Job the holder has now, without starting, joining or cancelling it.
 */
fun readJobState3(state: MutableState<Job>): Job = state.value

fun readWidgets6(state: MutableState<List<WidgetData>>): List<WidgetData> = state.value

fun readDockBars9(state: MutableState<List<DockBarData>>): List<DockBarData> = state.value

fun readApps13(state: MutableState<List<AppInfo>>): List<AppInfo> = state.value

fun readFlag16(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing state.value lets readers of this holder see the new value on their next snapshot read,
 * so flags set here can trigger recomposition.
 */
fun writeFlag17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readText19(state: MutableState<String>): String = state.value

fun readText22(state: MutableState<String>): String = state.value

fun readText25(state: MutableState<String>): String = state.value

fun readText28(state: MutableState<String>): String = state.value

fun readText31(state: MutableState<String>): String = state.value

fun readText34(state: MutableState<String>): String = state.value

fun readText37(state: MutableState<String>): String = state.value

private fun readText40(state: MutableState<String>): String = state.value

/**
 * Returns the whole pair in one read, so both strings come from the same snapshot value.
 */
private fun readPair43(state: MutableState<Pair<String, String>>): Pair<String, String> = state.value

fun readText46(state: MutableState<String>): String = state.value

fun readPayload49(state: MutableState<PlacementPayload>): PlacementPayload = state.value

fun readAppAddRequest52(state: MutableState<AppAddRequest>): AppAddRequest = state.value

fun readText55(state: MutableState<String>): String = state.value

fun readFlag58(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag59(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag61(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag62(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag65(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag66(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag68(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag69(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag71(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag72(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The list comes straight from the holder; for the contacts state, loadContactsAsync has already
 * filtered out blank names.
 */
fun readContacts75(state: MutableState<List<ContactInfo>>): List<ContactInfo> = state.value

fun readFlag78(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag79(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag81(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag82(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Loads the contact list on the IO dispatcher, publishes it, then warms the avatar cache.
private fun loadContactsAsync(scope: CoroutineScope, context: Context, contacts: MutableState<List<ContactInfo>>, contactsPanelEnabled: MutableState<Boolean>) {
    // launch returns at once; contacts and the flag are written only after the IO block finishes,
    // back on the scope's own dispatcher.
    scope.launch {
        val list = withContext(Dispatchers.IO) {
            // When the contacts widget is off, the block returns an empty list without querying
            // contacts, but the steps after it still run, so contacts end up empty and the flag
            // still becomes true.
            val contactsOn = LauncherRepository.isContactsWidgetEnabled(context)
            if (!contactsOn) {
                return@withContext emptyList()
            }
            val loaded = ContactListProvider.loadContacts(context)
                .filter { it.name.trim().isNotBlank() }
            loaded
        }
        // The list is published before avatars are preloaded, so the panel can show names before
        // their images are cached.
        writeContacts76(contacts, list)
        writeFlag69(contactsPanelEnabled, true)
        // This runs last in the same coroutine, so if it fails, the list and the flag are already
        // set.
        ContactListProvider.preloadAvatars(context, list)
    }
}

fun readAddTarget84(state: MutableState<AddTarget>): AddTarget = state.value

fun readFlag87(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag88(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readText90(state: MutableState<String>): String = state.value

fun readText93(state: MutableState<String>): String = state.value

fun readWidget96(state: MutableState<WidgetData>): WidgetData = state.value

fun readText99(state: MutableState<String>): String = state.value

/**
 * Returns the menu target as stored, with no check of its contents.
 */
fun readTaskbarMenuTarget102(state: MutableState<TaskbarIconMenuTarget>): TaskbarIconMenuTarget = state.value

fun readFlag106(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag107(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readAlignGuides109(state: MutableState<List<AlignGuide>>): List<AlignGuide> = state.value

/**
 * The holder is nullable, so callers must handle a null index.
 */
fun readIndex114(state: MutableState<Int?>): Int? = state.value

private fun readTimestamp117(state: MutableState<Long>): Long = state.value

/**
 * finishGuide stores a System.currentTimeMillis value here, in milliseconds.
 */
private fun writeTimestamp118(state: MutableState<Long>, value: Long) {
    state.value = value
}

// Ends the first-run guide, records when it ended and persists the finished flag.
fun finishGuide(step: MutableState<Int>, iconBottoms: SnapshotStateMap<Int, Rect>, scope: CoroutineScope, guideDone: MutableState<Long>, context: Context) {
    // The step becomes -1 first and synchronously, before any persistence, so the guide state
    // changes on the same frame the call is made.
    step.value = -1
    // Clears every recorded icon Rect, so no bounds from the guide are left in the map.
    iconBottoms.clear()
    // The in-memory time is set at once, but the persisted flag below is saved in a coroutine. If
    // the scope is cancelled before that coroutine runs, memory shows the guide done while storage
    // may not.
    writeTimestamp118(guideDone, System.currentTimeMillis())
    scope.launch {
        LauncherRepository.setFirstRunGuideDone(context, true)
    }
}

fun readText123(state: MutableState<String>): String = state.value

fun readWidgets126(state: MutableState<List<WidgetData>>): List<WidgetData> = state.value

fun readText129(state: MutableState<String>): String = state.value

fun readNames133(state: MutableState<Set<String>>): Set<String> = state.value

fun readPair136(state: MutableState<Pair<String, String>>): Pair<String, String> = state.value

private fun readNames139(state: MutableState<Set<String>>): Set<String> = state.value

private fun readFlag142(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag143(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readNames145(state: MutableState<Set<String>>): Set<String> = state.value

fun readNames148(state: MutableState<Set<String>>): Set<String> = state.value

fun readText151(state: MutableState<String>): String = state.value

fun readMarquee154(state: MutableState<MarqueeRect>): MarqueeRect = state.value

fun readNames157(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Returns the recycle-bin entries as stored, in the same order.
 */
fun readRecycleEntries160(state: MutableState<List<RecycleBinEntry>>): List<RecycleBinEntry> = state.value

fun readFlag164(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag165(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag167(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag168(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Float holders are read and written as-is; none of these helpers clamps or validates a range.
 */
fun readFraction170(state: MutableState<Float>): Float = state.value

fun writeFraction171(state: MutableState<Float>, value: Float) {
    state.value = value
}

fun readText173(state: MutableState<String>): String = state.value

fun readFlag176(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag177(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readText179(state: MutableState<String>): String = state.value

private fun readJobState183(state: MutableState<Job>): Job = state.value

private fun readFlag186(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag187(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag191(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag192(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag194(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag195(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the layout snapshot object held now; later writes to the holder replace it rather than
 * change the returned value.
 */
private fun readLayout197(state: MutableState<LayoutSnapshot>): LayoutSnapshot = state.value

fun readText200(state: MutableState<String>): String = state.value

fun readFlag204(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag205(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag207(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag208(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Int holders carry no bounds check, so any index an accessor writes, including a negative one, is
 * stored unchanged.
 */
fun readIndex210(state: MutableState<Int>): Int = state.value

fun writeIndex211(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun readFraction213(state: MutableState<Float>): Float = state.value

fun writeFraction214(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readIndex216(state: MutableState<Int>): Int = state.value

fun writeIndex217(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFraction219(state: MutableState<Float>): Float = state.value

fun writeFraction220(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readFraction222(state: MutableState<Float>): Float = state.value

fun writeFraction223(state: MutableState<Float>, value: Float) {
    state.value = value
}

fun readFlag225(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag226(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readText228(state: MutableState<String>): String = state.value

fun readIndex231(state: MutableState<Int>): Int = state.value

fun writeIndex232(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun readFraction234(state: MutableState<Float>): Float = state.value

fun writeFraction235(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readIndex237(state: MutableState<Int>): Int = state.value

/**
 * Like the other writers, this assigns the value directly, so readers see it on their next
 * snapshot read.
 */
fun writeIndex238(state: MutableState<Int>, value: Int) {
    state.value = value
}
