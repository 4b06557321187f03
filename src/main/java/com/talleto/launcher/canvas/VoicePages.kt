/*
 * Builds the pages of the pet voice sheet from a PetVoiceManager. The pages hold no navigation
 * state: each gets callbacks such as onProfile, onMembers and onBack, and the caller decides which
 * page is shown. Messages pass through chatRows, which inserts time separators; VoiceChatList then
 * lays them out lazily, and ChatMsgRow draws each one. Avatar changes go through a caller-supplied
 * image picker, whose result goes to the manager.
 */
package com.talleto.launcher.canvas

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.pet.PetVoiceManager
import com.talleto.launcher.pet.VoiceMsg
import com.talleto.launcher.pet.avatarColor
import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.SourceChip
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 宠物传声面板的各页：主页（房间与消息）、我的资料、成员、成员详情；成员头像与消息行。

/** 成员头像：有图显示图，没图显示按设备号取色的色块和称呼首字。 */
@Composable
internal fun MemberAvatar(devId: String, name: String, absPath: String?, sizeDp: Int, onClick: (() -> Unit)? = null) {
    // Keyed on devId and absPath, so the file is read again only when either changes. A null path,
    // a failed decode or an exception all leave bmp null, which falls back to the coloured block.
    val bmp = remember(devId, absPath) { absPath?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() } }
    // The corner radius is a quarter of the size: 64 gives 16.dp and 40 gives 10.dp. The click
    // modifier is added only when onClick is given, so display-only avatars take no taps.
    Box(
        Modifier.size(sizeDp.dp).clip(RoundedCornerShape((sizeDp / 4).dp))
            .background(if (bmp != null) Color.White else Color(avatarColor(devId)))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Crop fills the square without distortion. Without a picture, the first character is
        // drawn at 40% of the size (64 gives 25.6.sp), and an empty name draws no character.
        if (bmp != null) Image(bmp.asImageBitmap(), name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(name.take(1), color = Color.White, fontSize = (sizeDp * 0.4f).sp, fontWeight = FontWeight.Bold)
    }
}

/** 房间主页：口令、成员入口、消息流、通知设置、退出配对、关闭。 */
@Composable
internal fun VoiceHomePage(manager: PetVoiceManager, onProfile: () -> Unit, onMembers: () -> Unit, onDismiss: () -> Unit) {
    val c = LocalSheetColors.current
    val ctx = LocalContext.current
    Text("宠物传声", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(4.dp))
    // The member count is the size of manager.members as read at composition.
    Text("房间口令 ${manager.pairCode.value} · ${manager.members.value.size} 人", color = c.textSecondary, fontSize = 12.sp)
    manager.sheetTip.value?.let { Spacer(Modifier.height(4.dp)); Text(it, color = c.textHint, fontSize = 12.sp) }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SourceChip("成员", false, Modifier.weight(1f), onClick = onMembers)
        SourceChip("我的资料", false, Modifier.weight(1f), onClick = onProfile)
    }
    Spacer(Modifier.height(10.dp))
    // The rows are rebuilt from the full message list each time this page recomposes.
    val rows = chatRows(manager.messages.value)
    if (rows.isEmpty()) {
        Text("还没有传声。回到桌面按住宠物说话，松开就送出去。", color = c.textHint, fontSize = 12.sp)
    } else {
        // Passing a delete handler makes every row here show the delete action.
        VoiceChatList(rows, manager) { manager.deleteMsg(it) }
    }
    Spacer(Modifier.height(10.dp))
    // Remembered on ctx so the same action object survives recomposition.
    SourceChip("通知设置", false, Modifier.fillMaxWidth(), onClick = remember(ctx) { VoiceHomeSettingsAction(ctx) })
    Spacer(Modifier.height(6.dp))
    SourceChip("退出配对", false, Modifier.fillMaxWidth()) { manager.leavePair() }
    Spacer(Modifier.height(6.dp))
    SourceChip("关闭", true, Modifier.fillMaxWidth(), onClick = remember(onDismiss) { PetVoiceDialogDismiss(onDismiss) })
}

/** 我的资料：头像（点了换照片）与称呼。 */
@Composable
internal fun VoiceProfilePage(manager: PetVoiceManager, launchImagePicker: ((String) -> Unit) -> Unit, onBack: () -> Unit) {
    val c = LocalSheetColors.current
    // Seeded from myName only once. Later changes to myName do not reach the field, and typing
    // changes nothing in the manager until the save chip is pressed.
    val name = remember { mutableStateOf(manager.myName.value) }
    Text("我的资料", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(12.dp))
    MemberAvatar(manager.myDev(), manager.myName.value.ifEmpty { "我" }, manager.avatarPathOf(manager.myDev()), 64) {
        // The picker hands back the picked file. A null error from setMyAvatar shows the success
        // tip; otherwise the error text goes into sheetTip.
        launchImagePicker { file -> manager.setMyAvatar(file) { err -> manager.sheetTip.value = err ?: "头像换好啦" } }
    }
    Spacer(Modifier.height(10.dp))
    // Input is cut to 8 characters, so pasting ten characters keeps the first eight.
    OutlinedTextField(name.value, { name.value = it.take(8) }, Modifier.fillMaxWidth(),
        label = { Text("你的称呼", fontSize = 12.sp) }, singleLine = true)
    manager.sheetTip.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = c.textHint, fontSize = 12.sp) }
    Spacer(Modifier.height(10.dp))
    SourceChip("保存称呼", false, Modifier.fillMaxWidth()) { manager.setMyName(name.value) }
    Spacer(Modifier.height(6.dp))
    SourceChip("返回", true, Modifier.fillMaxWidth(), onClick = onBack)
}

/** 成员列表：点成员看详情，点自己进我的资料。 */
@Composable
internal fun VoiceMembersPage(manager: PetVoiceManager, onBack: () -> Unit, onProfile: () -> Unit, onMember: (String) -> Unit) {
    val c = LocalSheetColors.current
    Text("房间成员", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(10.dp))
    manager.members.value.forEach { m ->
        val me = m.dev == manager.myDev()
        Row(
            Modifier.fillMaxWidth().clickable { if (me) onProfile() else onMember(m.dev) }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MemberAvatar(m.dev, m.name.ifEmpty { "?" }, manager.avatarPathOf(m.dev), 40)
            Spacer(Modifier.size(10.dp))
            Text(if (me) "${m.name}（我）" else m.name, color = c.textPrimary, fontSize = 14.sp)
        }
    }
    Spacer(Modifier.height(10.dp))
    SourceChip("返回", true, Modifier.fillMaxWidth(), onClick = onBack)
}

/** 成员详情：可只在本机给TA换头像。 */
@Composable
internal fun VoiceMemberDetailPage(manager: PetVoiceManager, dev: String, launchImagePicker: ((String) -> Unit) -> Unit, onBack: () -> Unit) {
    val c = LocalSheetColors.current
    // Keyed on dev, so the hint resets when another member is opened.
    val tip = remember(dev) { mutableStateOf("点头像可换一张只在你手机上显示的照片") }
    val name = manager.nameOf(dev).ifEmpty { "TA" }
    Text(name, color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(12.dp))
    MemberAvatar(dev, name, manager.avatarPathOf(dev), 64) {
        // The handler given to the picker receives the manager, this member's id and the tip
        // state.
        launchImagePicker(VoiceMemberAvatarPicked(manager, dev, tip))
    }
    Spacer(Modifier.height(8.dp))
    Text(tip.value, color = c.textHint, fontSize = 12.sp)
    Spacer(Modifier.height(10.dp))
    SourceChip("返回", true, Modifier.fillMaxWidth(), onClick = onBack)
}

/** 消息流：同一分钟内的消息共用一条时间分隔。 */
private fun chatRows(messages: List<VoiceMsg>): List<ChatRow> {
    // A new formatter is made per call. The pattern drops seconds, so messages in the same minute
    // format to equal labels.
    val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
    // Holds the previous label while flatMap walks the list in order, so only neighbours are
    // compared. Messages at 09:01:10, 09:01:50 and 09:02:05 on one day give Time 09:01, Msg, Msg,
    // Time 09:02, Msg.
    var last = ""
    return messages.flatMap { m ->
        val t = fmt.format(Date(m.at))
        (if (t != last) listOf(ChatRow.Time(t)) else emptyList<ChatRow>()).also { last = t } + ChatRow.Msg(m)
    }
}

@Composable
internal fun VoiceChatList(items: List<ChatRow>, manager: PetVoiceManager, onDelete: ((VoiceMsg) -> Unit)?) {
    // Message rows are keyed by message id and separator rows by their text with a "t" prefix, so
    // the two kinds of keys stay apart.
    val key: (ChatRow) -> Any = { if (it is ChatRow.Msg) it.m.id else "t" + (it as ChatRow.Time).text }
    val content = VoiceChatItemContent(items, manager, onDelete)
    // heightIn caps the list at 260.dp, and longer streams scroll inside it.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 260.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(items.size, VoiceChatItemKey(key, items), VoiceChatItemContentType(VoiceChatDefaultLambda(), items)) { index ->
            content(this, index)
        }
    }
}

/** 一条消息：发送者头像与称呼、内容（心情或语音时长），点语音重播，长按删除。 */
@Composable
internal fun ChatMsgRow(item: VoiceMsg, manager: PetVoiceManager, onDelete: (() -> Unit)?) {
    val c = LocalSheetColors.current
    // Own messages show as 我. Other messages use the name carried in the message, then the member
    // name from the manager, then a fixed fallback.
    val name = if (item.mine) "我" else item.name.ifEmpty { manager.nameOf(item.from).ifEmpty { "家人" } }
    // A known mood wins over the voice label. Durations round to the nearest second: 1499 ms shows
    // 1 and 1500 ms shows 2.
    val text = PetVoiceManager.moodOf(item.mood)?.let { "${it.emoji} ${it.label}" } ?: "🔊 语音 ${(item.ms + 500) / 1000} 秒"
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        MemberAvatar(item.from, name, manager.avatarPathOf(item.from), 32)
        Spacer(Modifier.size(8.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = c.textHint, fontSize = 10.sp)
            // Tapping the text hands this message to manager.play.
            Text(text, color = c.textPrimary, fontSize = 13.sp,
                modifier = Modifier.clickable { manager.play(item) })
        }
        // The delete action is drawn only when a handler is given.
        if (onDelete != null) Text("删除", color = c.textHint, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onDelete).padding(6.dp))
    }
}
