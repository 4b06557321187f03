/*
 * Shows a contacts list as an Android ListView hosted in Compose, with an alphabet index bar on
 * the right and an optional empty-state hint on top. Contacts are grouped by initial and handed to
 * the adapter on each update. The scroll listener writes the current section letter into shared
 * state that the bar reads, and the bar's selection calls a jump function captured when the view
 * is created. Scrub start and end flip a gate that is also passed to the list's touch listener.
 * Call and SMS helpers fetch the primary number on a background thread, then start an activity
 * from the main thread.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.ContactListProvider
import com.talleto.launcher.ui.AlphabetIndexBar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.Lazy

const val FAVORITES_SECTION_HEADER = "常用联系人"

private const val PATH_CALL = "M6.62 10.79c1.44 2.83 3.76 5.14 6.59 6.59l2.2-2.2c.27-.27.67-.36 1.02-.24 1.12.37 2.33.57 3.57.57.55 0 1 .45 1 1V20c0 .55-.45 1-1 1-9.39 0-17-7.61-17-17 0-.55.45-1 1-1h3.5c.55 0 1 .45 1 1 0 1.25.2 2.45.57 3.57.11.35.03.74-.25 1.02l-2.2 2.2z"
private const val PATH_SMS = "M20 2H4c-1.1 0-2 .9-2 2v18l4-4h14c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2z"
private const val PATH_STAR_FILL = "M12 17.27L18.18 21l-1.64-7.03L22 9.24l-7.19-.61L12 2 9.19 8.63 2 9.24l5.46 4.73L5.82 21z"
private const val PATH_STAR_OUTLINE = "M22 9.24l-7.19-.62L12 2 9.19 8.63 2 9.24l5.46 4.73L5.82 21 12 17.27 18.18 21l-1.63-7.03L22 9.24zM12 15.4l-3.76 2.27 1-4.28-3.32-2.88 4.38-.38L12 6.1l1.71 4.04 4.38.38-3.32 2.88 1 4.28L12 15.4z"

/**
 * Built lazily, so the thread is created only on the first access to value.
 */
internal val avatarExecutor: Lazy<ExecutorService> = lazy { Executors.newSingleThreadExecutor() }
/**
 * Handler on the main looper; loadPhoneThen posts through it so toasts and activity starts run on
 * the UI thread.
 */
internal val mainHandler: Lazy<Handler> = lazy { Handler(Looper.getMainLooper()) }

/**
 * Flattens groups into rows: one header per group, one row per contact, and an extra action row
 * right after any contact whose id equals expandedId or is in parkedIds. Example: group A with
 * contacts 1 and 2 and expandedId 2 gives header A, 1, 2, action 2. The capacity argument is only
 * an initial size; the list still grows past it.
 */
fun buildContactRows(
    grouped: List<Pair<String, List<ContactInfo>>>,
    expandedId: Long? = null,
    parkedIds: Set<Long> = emptySet(),
): List<ContactRow> = buildList(grouped.size * 4 + 1) {
    grouped.forEach { (initial, items) ->
        add(ContactRow(header = initial))
        items.forEach { c ->
            add(ContactRow(contact = c))
            if (expandedId == c.contactId || parkedIds.contains(c.contactId)) {
                add(ContactRow(contact = c, action = true))
            }
        }
    }
}

/**
 * groupBy keeps each contact's original order within its group. The sort maps "#" to "~", so with
 * keys "#", "B", "A" the result is A, B, #, and "#" comes after ASCII letters and digits.
 */
fun groupContactsByInitial(contacts: List<ContactInfo>): List<Pair<String, List<ContactInfo>>> =
    contacts.groupBy { it.initial }
        .entries
        .map { it.key to it.value }
        .sortedBy { if (it.first == "#") "~" else it.first }

@Composable
fun ContactsListArea(
    grouped: List<Pair<String, List<ContactInfo>>>,
    favoriteIds: List<Long>,
    showEmptyHint: Boolean,
    emptyText: String,
    onToggleFavorite: (ContactInfo) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Written by the scroll listener and read by the index bar through a lambda, so the bar
    // follows the list's scroll position.
    val currentLetter = remember { mutableStateOf<String?>(null) }
    // Stays null until the AndroidView factory has created the controller.
    val jumpToLetter = remember { mutableStateOf<((String) -> Unit)?>(null) }
    // A plain array keeps the seeded flag across recompositions without making its own write
    // trigger another recomposition.
    val letterSeeded = remember { booleanArrayOf(false) }
    // 扫字母条期间由 ContactsScrubGate 标记，列表触摸层据此处理事件
    val gate = remember { ContactsScrubGate() }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { ctx ->
                val controller = createContactsListView(ctx, currentLetter, gate)
                jumpToLetter.value = { letter -> controller.jumpToLetter(letter) }
                controller.listView
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                val adapter = view.adapter as ContactsAdapter
                adapter.onToggleFavorite = onToggleFavorite
                adapter.submitGrouped(grouped, favoriteIds)
                // 首次填充后,用 adapter 的真实 rows(含常用区)同步一次首字母,
                // 取首个非 null header。
                if (!letterSeeded[0]) {
                    letterSeeded[0] = true
                    // Runs only on the first update; if the adapter's rows contain no header, the
                    // letter becomes null.
                    currentLetter.value = adapter.rows
                        .firstOrNull { it.header != null }?.header
                }
            },
        )
        // The index bar is drawn only when there is at least one group.
        if (grouped.isNotEmpty()) {
            // Recomputed only when grouped changes; the favorites header is left out so the bar
            // lists only initial groups.
            val letters = remember(grouped) {
                grouped.map { it.first }.filter { it != FAVORITES_SECTION_HEADER }
            }
            // 字母条按下/拖动时跳到对应字母
            val onJump: (String) -> Unit = remember {
                { letter -> jumpToLetter.value?.invoke(letter) }
            }
            AlphabetIndexBar(
                letters = letters,
                modifier = Modifier
                    // 贴在列表区右侧，44dp 宽，上下各留 10dp
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(44.dp)
                    .padding(vertical = 10.dp),
                currentLetter = { currentLetter.value },
                onLetterSelected = onJump,
                onScrubStart = { gate.scrubbing = true },
                onScrubEnd = { gate.scrubbing = false },
            )
        }
        // Declared last in the Box, so the hint is drawn over the list and the bar.
        if (showEmptyHint) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    emptyText,
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Builds the adapter and list view, wires the scroll listener and touch handling, and returns them
 * together in a controller.
 */
private fun createContactsListView(
    ctx: Context,
    currentLetter: MutableState<String?>,
    scrubGate: ContactsScrubGate,
): ContactsListController {
    val adapter = ContactsAdapter(ctx)
    val lv = ContactsListView(ctx).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setAdapter(adapter)
        divider = null
        dividerHeight = 0
        overScrollMode = android.view.View.OVER_SCROLL_NEVER
        setScrollingCacheEnabled(false)
        cacheColorHint = android.graphics.Color.TRANSPARENT
        choiceMode = android.widget.ListView.CHOICE_MODE_NONE
        // 从首个可见项向前找最近的头行，同步当前字母
        setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int,
            ) {
                // Walks back from the first visible row to the nearest header. With rows header A,
                // c1, c2, header B and firstVisibleItem 2, it checks 2, then 1, then 0 and picks
                // "A". If no header is found, picked stays null.
                var idx = firstVisibleItem
                var picked: String? = null
                while (idx >= 0) {
                    // getOrNull gives null for an index outside rows, so the loop keeps going
                    // instead of throwing.
                    val h = adapter.rows.getOrNull(idx)?.header
                    if (h != null) { picked = h; break }
                    idx--
                }
                // Writes only on a change, so scrolling inside one section does not keep setting
                // the state.
                if (currentLetter.value != picked) currentLetter.value = picked
            }
        })
    }
    // Receives the same gate that the index bar flips during a scrub.
    val physics = ContactsTouchPhysics(lv, ctx, scrubGate)
    lv.setOnTouchListener(physics)
    return ContactsListController(
        lv,
        adapter,
        physics,
    )
}

/**
 * 矢量图标 Drawable。
 */
internal fun opIcon(pathData: String, color: Int): Drawable =
    OpIconDrawable(pathData, color)

/**
 * 查主号用的后台线程。
 */
private val phoneExecutor = kotlin.lazy { java.util.concurrent.Executors.newSingleThreadExecutor() }

// 在后台线程查主号，回主线程再调 onReady；无号码时提示
private fun loadPhoneThen(
    ctx: Context, contact: ContactInfo,
    onReady: (Context, number: String) -> Unit,
) {
    // The single thread runs lookups one at a time, in the order they were queued, and keeps the
    // provider query off the UI thread.
    phoneExecutor.value.execute {
        val number = ContactListProvider.loadPrimaryPhone(ctx, contact.contactId)
        mainHandler.value.post {
            // A null or empty number shows a toast and skips onReady.
            if (number.isNullOrEmpty()) {
                Toast.makeText(ctx, "「${contact.name}」没有电话号码", Toast.LENGTH_SHORT).show()
            } else {
                onReady(ctx, number)
            }
        }
    }
}

/**
 * With CALL_PHONE granted, ACTION_CALL places the call directly; without it, ACTION_DIAL only
 * opens the dialer with the number filled in.
 */
internal fun launchCall(ctx: Context, contact: ContactInfo) {
    loadPhoneThen(ctx, contact) { c, number ->
        val hasPerm = c.checkSelfPermission(android.Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        val act = if (hasPerm) Intent.ACTION_CALL else Intent.ACTION_DIAL
        val ok = runCatching {
            // NEW_TASK lets the start work from a non-Activity context. runCatching turns a failed
            // start, such as no app handling the intent, into the toast below.
            c.startActivity(
                Intent(act, Uri.parse("tel:${Uri.encode(number)}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.isSuccess
        if (!ok) Toast.makeText(c, "无法发起拨号", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Uses the same number lookup as launchCall and opens an smsto: intent for the number.
 */
internal fun launchSms(ctx: Context, contact: ContactInfo) {
    loadPhoneThen(ctx, contact) { c, number ->
        val ok = runCatching {
            c.startActivity(
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(number)}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.isSuccess
        if (!ok) Toast.makeText(c, "无法打开短信应用", Toast.LENGTH_SHORT).show()
    }
}
