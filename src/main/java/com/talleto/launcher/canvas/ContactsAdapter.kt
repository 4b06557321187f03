/*
 * Feeds a ListView with three kinds of rows built from grouped contacts: section headers, contact
 * rows, and an action row with call, SMS and favorite buttons that is open under at most one
 * tapped contact. submitGrouped and contact taps update expandedId, pendingRevealId and parkedIds,
 * then rebuildRows regenerates rows through buildContactRows and notifies the list. getView reads
 * those ids to decide whether an action row is shown open, animated open on the next frame, or
 * animated closed. Height animations are kept per contact in rowAnims, so starting or cancelling
 * one for a contact always stops the previous one. Avatars come from a cache or are loaded in the
 * background, with a tag check when the result arrives.
 */
package com.talleto.launcher.canvas

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.graphics.asAndroidBitmap
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.ContactListProvider
import kotlin.math.roundToInt

/**
 * Views are built in code rather than inflated; each row view's tag holds its holder, which
 * getView uses to recognise a convertView it can reuse.
 */
internal class ContactsAdapter(private val ctx: Context) : BaseAdapter() {
    /**
     * Cleared and refilled in place by rebuildRows; every position-based override reads it, so it
     * should change only together with notifyDataSetChanged.
     */
    val rows = ArrayList<ContactRow>()
    /**
     * Compared by reference in submitGrouped, so a new list instance with equal content still
     * forces a rebuild.
     */
    private var grouped: List<Pair<String, List<ContactInfo>>> = emptyList()
    private var favoriteIds: Set<Long> = emptySet()

    // 仅当前展开的一个 contact 显示操作按钮；null = 全部折叠
    private var expandedId: Long? = null

    // 刚点开、待下一次绑定时播放展开动画的 id。
    private var pendingRevealId: Long? = null

    // 已折叠、折叠动画尚未结束的 id 集合。
    private val parkedIds = mutableSetOf<Long>()

    // 每个 action 行自己的展开/折叠动画，key = contactId。
    private val rowAnims = HashMap<Long, ValueAnimator>()

    // 上次 submit 时的收藏集合。
    private var lastFavIds: Set<Long> = emptySet()

    // 点击收藏按钮时的回调。
    var onToggleFavorite: (ContactInfo) -> Unit = {}

    // 行尺寸，按 displayMetrics 预计算。
    private val metrics = RowMetrics(ctx.resources.displayMetrics)

    fun submitGrouped(
        newGrouped: List<Pair<String, List<ContactInfo>>>,
        newFavorites: List<Long>,
    ) {
        // State is captured before any change so the early-return check below can tell whether
        // anything actually moved.
        val prevFavIds = lastFavIds
        val newFavIds = newFavorites.toSet()
        val prevExpandedId = expandedId

        // 当前展开的联系人刚被加入收藏：折叠它，并放入 parkedIds 让折叠动画跑完。
        if (prevExpandedId != null && prevExpandedId in newFavIds && prevExpandedId !in prevFavIds) {
            expandedId = null
            if (pendingRevealId == prevExpandedId) pendingRevealId = null
            parkedIds += prevExpandedId
        }

        // Example: a refresh passing the same list instance and the same favorite ids, with no
        // collapse triggered above, returns without notifying the list.
        if (expandedId == prevExpandedId &&
            grouped === newGrouped &&
            favoriteIds == newFavIds) return

        grouped = newGrouped
        favoriteIds = newFavIds
        // Kept equal to favoriteIds after every accepted submit; the next call reads it as the
        // previous set to spot newly added favorites.
        lastFavIds = newFavIds
        rebuildRows()
    }

    // 重算 rows 并通知刷新。
    private fun rebuildRows() {
        rows.clear()
        // parkedIds is passed along with expandedId, so the row builder also sees contacts whose
        // close animation has not finished yet.
        rows += buildContactRows(grouped, expandedId, parkedIds)
        notifyDataSetChanged()
    }

    override fun getCount() = rows.size
    override fun getItem(position: Int) = rows[position]
    /**
     * Ids are positions, so they shift whenever rows is rebuilt.
     */
    override fun getItemId(position: Int) = position.toLong()
    /**
     * One view type per holder kind, so the list only hands a recycled view to the same kind of
     * row.
     */
    override fun getViewTypeCount() = 3
    override fun getItemViewType(position: Int) =
        when {
            // A header is checked first, so a row with a header text counts as a header whatever
            // its action flag says.
            rows[position].header != null -> TYPE_HEADER
            rows[position].action -> TYPE_ACTION
            else -> TYPE_CONTACT
        }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = rows[position]
        if (row.header != null) {
            val holder =
                (convertView?.tag as? HeaderHolder)
                    ?: createHeaderView()
            holder.text.text = row.header
            return holder.text
        }
        // A non-header row without a contact gets a bare View with no holder tag, so it is never
        // reused as a holder.
        val contact = row.contact ?: return View(ctx)
        if (row.action) {
            val holder = (convertView?.tag as? ActionHolder) ?: createActionView()
            val id = contact.contactId
            // The open or closed state is touched only when no reveal is queued and no animator
            // owns this contact; otherwise the queued or running animation sets height and
            // visibility itself.
            if (pendingRevealId != id && id !in rowAnims) {
                if (expandedId == id) {
                    expandRow(holder)
                    holder.inner.alpha = 1f
                    // A recycled view may still carry a fixed height left by an animation;
                    // resetting to WRAP_CONTENT lets the open row size to its buttons.
                    holder.itemView.layoutParams.let { p ->
                        if (p.height != AbsListView.LayoutParams.WRAP_CONTENT) {
                            p.height = AbsListView.LayoutParams.WRAP_CONTENT
                            holder.itemView.layoutParams = p
                        }
                    }
                } else if (holder.inner.visibility == View.VISIBLE) {
                    // 之前展开过但现在要折叠：下一帧再跑折叠动画。
                    holder.inner.alpha = 1f
                    // Posted so the close animation starts after this bind finishes;
                    // startCloseAnimation rechecks the tag before it starts.
                    holder.itemView.post { startCloseAnimation(holder, id) }
                }
            }
            // Listeners are set again on every bind so a recycled view acts on the contact it now
            // shows.
            holder.btnCall.setOnClickListener {
                tapBounce(it)
                launchCall(ctx, contact)
            }
            holder.btnSms.setOnClickListener {
                tapBounce(it)
                launchSms(ctx, contact)
            }
            // The star reflects favoriteIds at bind time; a toggle only shows after the next
            // submitGrouped rebuilds the rows.
            holder.btnFav.setImageDrawable(favoriteIcon(contact.contactId in favoriteIds))
            holder.btnFav.setOnClickListener {
                tapBounce(it)
                onToggleFavorite(contact)
            }
            // 待展开：先置为折叠态，下一帧再跑展开动画。
            if (pendingRevealId == id) {
                holder.inner.visibility = View.GONE
                holder.inner.alpha = 0f
                holder.itemView.setPadding(
                    metrics.rowPadStart,
                    0,
                    metrics.rowPadEnd,
                    0,
                )
                holder.itemView.layoutParams.let { p ->
                    if (p.height != AbsListView.LayoutParams.WRAP_CONTENT) {
                        p.height = AbsListView.LayoutParams.WRAP_CONTENT
                        holder.itemView.layoutParams = p
                    }
                }
                // startDrawerReveal clears pendingRevealId, so later binds of this row skip this
                // block and take the plain expanded path.
                holder.itemView.post { startDrawerReveal(holder, id) }
            }
            return holder.itemView
        }
        val holder = (convertView?.tag as? ContactHolder) ?: createContactView()
        holder.name.text = contact.name
        holder.itemView.setOnClickListener {
            // The contact is captured per bind, so the listener always refers to the contact
            // currently in this row.
            handleContactTap(holder.itemView, contact)
        }
        bindAvatar(holder.avatar, contact)
        return holder.itemView
    }

    // 单条联系人点击：在 expandedId / pendingRevealId / parkedIds 间搬动。
    private fun handleContactTap(row: View, contact: ContactInfo) {
        // When the row has no ListView parent, lv is null and no scrolling is attempted.
        val lv = row.parent as? ListView
        val id = contact.contactId
        if (expandedId == id) {
            // 点自己：折叠
            expandedId = null
            // Removing the animator from rowAnims is what lets the next getView take the close
            // branch for this row.
            cancelAnim(id)
            // A reveal that has not run yet never opened the row, so there is nothing to close.
            if (pendingRevealId == id) pendingRevealId = null else parkedIds += id
            rebuildRows()
            return
        }
        val prev = expandedId
        expandedId = id
        if (prev != null) {
            // 旧展开进折叠动画，不即时移除——折叠动画结束后才把 id 从 parkedIds 挪走
            cancelAnim(prev)
            parkedIds += prev
        }
        cancelAnim(id)
        // Reopening a contact that was still closing takes it out of parkedIds, so it is no longer
        // treated as closing.
        parkedIds -= id
        // 记入 pendingRevealId，rebuildRows 后绑定时先置折叠态，下一帧建动画
        pendingRevealId = id
        rebuildRows()
        // Posted so the visibility check runs after the list has laid out the rebuilt rows.
        lv?.post { revealActionRow(lv, id) }
    }

    // 展开动画：高度从当前值增长到满高，inner 同时渐显。
    private fun startDrawerReveal(holder: ActionHolder, id: Long) {
        val row = holder.itemView
        if (row.tag != holder) return
        val isFirst = pendingRevealId == id
        if (isFirst) pendingRevealId = null
        cancelAnim(id)
        val parent = row.parent as? ListView
        val maxH = metrics.actionRowPx
        val lp = row.layoutParams
        // from 用当前高度，限制在 [0, maxH-1]。
        val from = lp.height.coerceIn(0, maxH - 1)
        if (from == 0) holder.inner.alpha = 0f
        if (lp.height != from) { lp.height = from; row.layoutParams = lp }
        var cancelled = false
        // 从 0 起步时，在第一帧再展开 inner。
        var needsExpand = from == 0
        val anim = ValueAnimator.ofFloat(from.toFloat(), maxH.toFloat()).apply {
            duration = 280L
            interpolator = DecelerateInterpolator(1.6f)
            addUpdateListener { va ->
                if (row.tag != holder) { va.cancel(); return@addUpdateListener }
                if (needsExpand) {
                    expandRow(holder); needsExpand = false
                }
                // Each frame rounds the value, clamps it to [1, maxH] and relayouts the list so
                // rows below move with the growing row.
                lp.height = (va.animatedValue as Float).roundToInt().coerceIn(1, maxH)
                row.layoutParams = lp
                parent?.requestLayout()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(a: Animator) { cancelled = true }
                // A normal end switches to WRAP_CONTENT so the row sizes to its content; a
                // cancelled run keeps the height where it stopped for the next animation to resume
                // from.
                override fun onAnimationEnd(a: Animator) {
                    rowAnims -= id
                    if (!cancelled && row.tag == holder) {
                        expandRow(holder)
                        lp.height = AbsListView.LayoutParams.WRAP_CONTENT
                        row.layoutParams = lp
                        parent?.requestLayout()
                    }
                }
            })
        }
        // Registered before start so cancelAnim from a later tap or bind can stop it.
        rowAnims[id] = anim
        anim.start()
        // inner 渐显，时长与高度动画独立。
        holder.inner.animate().alpha(1f).setDuration(160L).start()
    }

    // 折叠动画：高度从当前值收到 0，结束时折叠该行。
    private fun startCloseAnimation(holder: ActionHolder, id: Long) {
        val row = holder.itemView
        if (row.tag != holder) return
        val parent = row.parent as? ListView
        // The view may have been rebound to another contact's action row before this ran.
        if ((parent?.getItemAtPosition(parent.getPositionForView(row)) as? ContactRow)?.contact?.contactId != id) return
        cancelAnim(id)
        val maxH = metrics.actionRowPx
        val lp = row.layoutParams
        // 当前高度在 [1, maxH) 内则从它起步，否则从满高起步。
        val from = lp.height.let { h -> if (h in 1 until maxH) h else maxH }
        if (lp.height != from) {
            lp.height = from
            row.layoutParams = lp
        }
        var cancelled = false
        val anim = ValueAnimator.ofFloat(from.toFloat(), 0f).apply {
            duration = 240L
            interpolator = DecelerateInterpolator(1.4f)
            addUpdateListener { va ->
                if (row.tag != holder) { va.cancel(); return@addUpdateListener }
                // Clamped to at least 1, so the last frame leaves a 1 px row and the end listener
                // does the actual hide.
                lp.height = (va.animatedValue as Float).roundToInt().coerceIn(1, maxH)
                row.layoutParams = lp
                parent?.requestLayout()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(a: Animator) { cancelled = true }
                override fun onAnimationEnd(a: Animator) {
                    rowAnims -= id
                    // The id leaves parkedIds even when cancelled; nothing is rebuilt here, so the
                    // change only reaches rows at the next rebuildRows.
                    parkedIds -= id
                    if (!cancelled && row.tag == holder) {
                        // With inner gone and no vertical padding, WRAP_CONTENT lets the row
                        // measure to no height.
                        collapseRow(holder)
                        lp.height = AbsListView.LayoutParams.WRAP_CONTENT
                        row.layoutParams = lp
                    }
                }
            })
        }
        rowAnims[id] = anim
        anim.start()
    }

    private fun cancelAnim(id: Long) {
        // Cancelling fires the old animator's cancel and end callbacks, which mark it cancelled so
        // it skips its final expand or collapse.
        rowAnims.remove(id)?.cancel()
    }

    // 展开/折叠操作行：切换 inner 可见性并调整 padding。
    private fun expandRow(holder: ActionHolder) {
        holder.inner.visibility = View.VISIBLE
        holder.itemView.setPadding(
            metrics.rowPadStart,
            metrics.rowPadTop,
            metrics.rowPadEnd,
            metrics.rowPadBottom,
        )
    }
    /**
     * Mirror of expandRow: horizontal padding stays, so only vertical space disappears.
     */
    private fun collapseRow(holder: ActionHolder) {
        holder.inner.visibility = View.GONE
        holder.itemView.setPadding(
            metrics.rowPadStart,
            0,
            metrics.rowPadEnd,
            0,
        )
    }

    // 点击反馈：缩到 0.85 再弹回 1.0。
    private fun tapBounce(v: View) {
        v.animate().scaleX(0.85f).scaleY(0.85f).setDuration(70).withEndAction {
            v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
        }.start()
    }

    private fun revealActionRow(lv: ListView, contactId: Long) {
        // Scrolls only when the action row is off screen. Example: first visible 10 with 8
        // children gives last 17; a row at 18 scrolls, one at 15 does not.
        val pos =
            rows.indexOfFirst {
                it.action && it.contact?.contactId == contactId
            }
        if (pos < 0) return
        val lastPos = lv.firstVisiblePosition + lv.childCount - 1
        if (pos < lv.firstVisiblePosition || pos > lastPos) {
            lv.smoothScrollToPosition(pos)
        }
    }

    private fun createHeaderView(): HeaderHolder {
        val tv = TextView(ctx)
        tv.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        tv.setTextColor(0xFF9DC1FF.toInt())
        tv.textSize = 13f
        tv.setPadding(dp(20f), dp(14f), dp(8f), dp(4f))
        tv.includeFontPadding = false
        // The header height is fixed at headerRowPx instead of following the text.
        tv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, metrics.headerRowPx)
        val holder = HeaderHolder(tv)
        tv.tag = holder
        return holder
    }

    /**
     * Fixed-height contact row: a 40dp avatar, then a name that takes the remaining width through
     * weight 1 and is cut to one line.
     */
    private fun createContactView(): ContactHolder {
        val avatar =
            ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                layoutParams =
                    LinearLayout.LayoutParams(dp(40f), dp(40f)).apply {
                        marginStart = dp(6f)
                    }
            }
        val name =
            TextView(ctx).apply {
                setTextColor(Color.argb(235, 255, 255, 255))
                textSize = 16f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                layoutParams =
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = dp(14f)
                        marginEnd = dp(6f)
                    }
            }
        val row =
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12f), 0, dp(46f), 0)
                layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, metrics.contactRowPx)
                addView(avatar)
                addView(name)
            }
        val holder = ContactHolder(row, avatar, name)
        row.tag = holder
        return holder
    }

    // 40dp 高的圆角色块按钮，承接操作行里的三个按钮。
    private fun iconButton(description: String, color: Int): ImageView {
        return ImageView(ctx).apply {
            contentDescription = description
            scaleType = ImageView.ScaleType.FIT_CENTER
            // 圆角为按钮高度的一半
            val r = dp(20f).toFloat()
            background = GradientDrawable().apply {
                cornerRadius = r
                setColor(color)
            }
            val pad = dp(10f)
            setPadding(pad, pad, pad, pad)
            isClickable = true
            isFocusable = true
            // Width 0 with weight 1 makes the three buttons share the row width equally, each
            // after an 8dp start margin.
            layoutParams = LinearLayout.LayoutParams(
                0,
                dp(40f),
                1f,
            ).apply {
                marginStart = dp(8f)
            }
        }
    }

    /**
     * Builds the action row in its open padding state; getView then decides whether it shows open,
     * closing or about to reveal.
     */
    private fun createActionView(): ActionHolder {
        val call = iconButton("拨打电话", 0xFF223528.toInt()).apply {
            setImageDrawable(
                opIcon(
                    "M6.62 10.79c1.44 2.83 3.76 5.14 6.59 6.59l2.2-2.2c.27-.27.67-.36 1.02-.24 1.12.37 2.33.57 3.57.57.55 0 1 .45 1 1V20c0 .55-.45 1-1 1-9.39 0-17-7.61-17-17 0-.55.45-1 1-1h3.5c.55 0 1 .45 1 1 0 1.25.2 2.45.57 3.57.11.35.03.74-.25 1.02l-2.2 2.2z",
                    0xFF34C759.toInt(),
                ),
            )
        }
        val sms = iconButton("发送短信", 0xFF1F2D44.toInt()).apply {
            setImageDrawable(
                opIcon(
                    "M20 2H4c-1.1 0-2 .9-2 2v18l4-4h14c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2z",
                    0xFF9DC1FF.toInt(),
                ),
            )
        }
        // The favorite button gets no image here; getView sets it on every bind from favoriteIds.
        val fav = iconButton("收藏", 0xFF3B3016.toInt())
        val inner = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            addView(call)
            addView(sms)
            addView(fav)
        }
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(
                metrics.rowPadStart,
                metrics.rowPadTop,
                metrics.rowPadEnd,
                metrics.rowPadBottom,
            )
            layoutParams =
                AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
            addView(inner)
        }
        val holder = ActionHolder(row, inner, call, sms, fav)
        row.tag = holder
        return holder
    }

    // 收藏状态图标：已收藏为实心星，否则为空心星。
    private fun favoriteIcon(fav: Boolean): Drawable =
        opIcon(
            if (fav) {
                "M12 17.27L18.18 21l-1.64-7.03L22 9.24l-7.19-.61L12 2 9.19 8.63 2 9.24l5.46 4.73L5.82 21z"
            } else {
                "M22 9.24l-7.19-.62L12 2 9.19 8.63 2 9.24l5.46 4.73L5.82 21 12 17.27 18.18 21l-1.63-7.03L22 9.24zM12 15.4l-3.76 2.27 1-4.28-3.32-2.88 4.38-.38L12 6.1l1.71 4.04 4.38.38-3.32 2.88 1 4.28L12 15.4z"
            },
            0xFFFFD60A.toInt(),
        )

    /**
     * The ImageView's tag holds the contact being loaded for; a background result is applied only
     * if the tag is still that same object, so a recycled view keeps its current contact's image.
     */
    private fun bindAvatar(view: ImageView, contact: ContactInfo) {
        val cached = ContactListProvider.peekAvatar(contact.contactId)
        if (cached != null) {
            // A cache hit clears the tag, which drops any load still pending for an earlier
            // contact on this view.
            view.tag = null
            view.setImageBitmap(cached.asAndroidBitmap())
            return
        }
        view.tag = contact
        view.setImageBitmap(ContactListProvider.getDefaultAvatar(ctx, contact.name).asAndroidBitmap())
        // The lookup runs on avatarExecutor, and its result is posted back through mainHandler
        // before the view is touched.
        avatarExecutor.value.execute {
            val avatar = ContactListProvider.getAvatar(ctx, contact.contactId)
            mainHandler.value.post {
                // A null avatar leaves the default image in place.
                if (view.tag === contact && avatar != null) {
                    view.setImageBitmap(avatar.asAndroidBitmap())
                }
            }
        }
    }

    /**
     * Example: at density 2.75, 14dp is 38.5, which rounds to 39 px.
     */
    private fun dp(v: Float): Int = (v * ctx.resources.displayMetrics.density).roundToInt()

    companion object {
        // View type values must stay in 0 until getViewTypeCount, which is 3.
        private const val TYPE_HEADER = 0
        private const val TYPE_CONTACT = 1
        private const val TYPE_ACTION = 2
    }
}
