/*
 * Builds the Compose dialogs for pet voice pairing and for a notification prompt. PetVoiceDialog
 * keeps the current page and forces a light palette, then hands drawing to PetVoiceDialogSurface.
 * UnpairedBody lets the user set a name, then create a room or join one with a 5-character code. A
 * shared busy flag blocks repeat taps and is cleared only when a request fails. MyCardRow shows
 * the user's avatar and opens an image picker to replace it. PetVoiceAskNotifDialog asks for
 * POST_NOTIFICATIONS on Android 13+ and calls acceptNotifAsk on each way out.
 */
package com.talleto.launcher.canvas

import android.Manifest
import android.os.Build
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.app.ActivityCompat
import com.talleto.launcher.pet.PetVoiceManager
import com.talleto.launcher.ui.LightSheetColors
import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.SourceChip

// PetVoiceDialog（带页状态版）

@Composable
fun PetVoiceDialog(
    manager: PetVoiceManager?,
    launchImagePicker: ((String) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    // 未配对时回到主页
    val page = remember { mutableStateOf<VoicePage>(VoicePage.Main) }
    // The effect reruns whenever the paired value read here changes. Only an explicit false resets
    // to Main, so a null manager (paired is null) leaves the page alone.
    LaunchedEffect(manager?.paired) {
        if (manager?.paired == false) page.value = VoicePage.Main
    }
    Dialog(
        onDismissRequest = onDismiss,
        // 内容外层强制提供浅色色板，并用 usePlatformDefaultWidth = false 让对话框自占大宽
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        CompositionLocalProvider(LocalSheetColors provides LightSheetColors) {
            // The MutableState itself is passed, so the surface can switch pages and the effect
            // above can force it back to Main.
            PetVoiceDialogSurface(
                manager = manager,
                onDismiss = onDismiss,
                launchImagePicker = launchImagePicker,
                pageState = page
            )
        }
    }
}

// 未配对体：我的名片 + 新建/加入配对行 + 关闭

@Composable
internal fun UnpairedBody(
    manager: PetVoiceManager,
    launchImagePicker: ((String?) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    val c = LocalSheetColors.current

    val joinCode = remember { mutableStateOf("") }
    // Seeded once from manager.myName on first composition. Later changes to manager.myName do not
    // refresh this field.
    val myName = remember { mutableStateOf(manager.myName.value) }
    val busy = remember { mutableStateOf(false) }

    // 标题 + 说明
    Text("宠物传声", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(4.dp))
    Text(
        "按住桌面上的宠物不动，开口说话，松开就送到TA的桌面上，由TA的宠物播给TA听。",
        color = c.textSecondary, fontSize = 12.sp, lineHeight = 18.sp
    )
    Spacer(Modifier.height(12.dp))

    // 我的名片
    MyCardRow(manager, launchImagePicker)
    // The name field below truncates every edit to 8 characters, so pasting a 10-character name
    // keeps the first 8.
    Spacer(Modifier.height(10.dp))

    // 称呼输入框（最多 8 字）
    OutlinedTextField(
        value = myName.value,
        onValueChange = {
            myName.value = it.take(8)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("你的称呼", fontSize = 12.sp) },
        singleLine = true
    )
    Spacer(Modifier.height(10.dp))

    // 传声房间说明（最多 8 人）
    Text(
        "传声房间最多 8 人：一边点「创建配对」拿到 5 位口令，把口令告诉家人/TA，每人在自己手机上填好称呼、输入口令加入，就能互相传声了。",
        color = c.textSecondary, fontSize = 12.sp, lineHeight = 18.sp
    )
    Spacer(Modifier.height(10.dp))

    // 创建配对
    SourceChip(
        label = if (busy.value) "处理中…" else "创建传声配对",
        selected = false,
        modifier = Modifier.fillMaxWidth()
    ) {
        // Blocks double taps while a request is running. On success busy stays true, and both
        // chips keep showing the processing label for as long as this body is composed.
        if (busy.value) return@SourceChip
        busy.value = true
        // Clears the previous tip so an old error does not sit beside the new request's result.
        manager.sheetTip.value = null
        manager.createPair(myName.value) { ok, _ ->
            if (!ok) busy.value = false
        }
    }

    Spacer(Modifier.height(12.dp))
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text("—— 或者 ——", color = c.textHint, fontSize = 11.sp)
    }
    // The code field below uppercases and then truncates, so typing "ab12cd7" stores "AB12C".
    Spacer(Modifier.height(10.dp))

    // 5 码输入
    OutlinedTextField(
        value = joinCode.value,
        onValueChange = { joinCode.value = it.uppercase().take(5) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("输入5位配对码", fontSize = 12.sp) },
        singleLine = true
    )
    Spacer(Modifier.height(8.dp))
    SourceChip(
        label = if (busy.value) "处理中…" else "加入TA的配对",
        selected = false,
        modifier = Modifier.fillMaxWidth()
    ) {
        if (busy.value) return@SourceChip
        // Only exactly 5 characters are sent. A shorter code makes the tap do nothing, and no tip
        // is shown.
        if (joinCode.value.length != 5) return@SourceChip
        busy.value = true
        manager.sheetTip.value = null
        // Uses the same busy handling as createPair: the flag is released only when ok is false.
        manager.joinPair(joinCode.value, myName.value) { ok, _ ->
            if (!ok) busy.value = false
        }
    }

    // 状态 tip
    manager.sheetTip.value?.let {
        // The spacer and tip appear only while sheetTip is non-null, so an empty tip takes no
        // room.
        Spacer(Modifier.height(8.dp))
        Text(it, color = c.textHint, fontSize = 12.sp)
    }

    Spacer(Modifier.height(14.dp))
    SourceChip(label = "关闭", selected = true, modifier = Modifier.fillMaxWidth()) { onDismiss() }
}

@Composable
private fun MyCardRow(
    manager: PetVoiceManager,
    launchImagePicker: ((String?) -> Unit) -> Unit
) {
    val c = LocalSheetColors.current
    // 头像（56dp，点击可换照片）+ 名片说明
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // An empty name falls back to "我" for the avatar. In the picker callback below, a null url
        // means nothing was picked and is ignored. The result of setMyAvatar is discarded.
        MemberAvatar(
            devId = manager.myDev(),
            name = manager.myName.value.ifEmpty { "我" },
            absPath = manager.avatarPathOf(manager.myDev()),
            sizeDp = 56
        ) {
            // 点头像 → 选图换头像
            launchImagePicker { url ->
                if (url != null) manager.setMyAvatar(url) { _ -> }
            }
        }
        Spacer(Modifier.size(12.dp))
        // weight(1f) gives the text column all the row width left after the 56dp avatar and the
        // 12dp spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text("我的名片", color = c.textHint, fontSize = 11.sp)
            Text(
                "称呼「${manager.myName.value.ifEmpty { "还没起" }}」 · 点头像可换照片",
                color = c.textSecondary,
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
        }
    }
}

// PetVoiceAskNotifDialog：询问是否开启通知
@Composable
fun PetVoiceAskNotifDialog(vm: PetVoiceManager) {
    // Cast to Activity below. If the context is not an Activity, the cast throws, and the catch
    // blocks only log it.
    val ctx = LocalContext.current
    Dialog(
        onDismissRequest = { vm.acceptNotifAsk() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Keyed on Unit, so the permission is requested once when the dialog content first
        // composes. Below API 33 there is no runtime notification permission, so nothing is
        // requested.
        LaunchedEffect(Unit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    ActivityCompat.requestPermissions(
                        ctx as android.app.Activity,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        0
                    )
                } catch (e: Exception) {
                    Log.w("PetVoice", "notif permission request failed", e)
                }
            }
        }
        // Forces the same light palette as PetVoiceDialog. The reads of LocalSheetColors.current
        // inside this provider pick it up.
        CompositionLocalProvider(LocalSheetColors provides LightSheetColors) {
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .clip(RoundedCornerShape(22.dp))
                    .background(LocalSheetColors.current.cardBg)
                    .padding(20.dp)
            ) {
                Text("想把宠物的反馈显示为通知吗？", color = LocalSheetColors.current.textPrimary, fontSize = 16.sp)
                Spacer(Modifier.height(8.dp))
                Text("开启后，宠物听到语音、加入成员、语音出错等事件，你可从通知看到文字版。这个提示只会问一次，不影响传声功能本身。",
                    color = LocalSheetColors.current.textSecondary, fontSize = 12.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(14.dp))
                // Requests the permission again, since the automatic request may have been
                // dismissed. Request code 0 is not checked anywhere here.
                SourceChip("好的", false, Modifier.fillMaxWidth()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        try {
                            ActivityCompat.requestPermissions(
                                ctx as android.app.Activity,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                0
                            )
                        } catch (e: Exception) {
                            Log.w("PetVoice", "notif permission request failed", e)
                        }
                    }
                    // Called right away without waiting for the permission result, because
                    // requestPermissions is asynchronous. It runs whether or not access is
                    // granted.
                    vm.acceptNotifAsk()
                }
                Spacer(Modifier.height(6.dp))
                // Declining ends the same way as accepting or dismissing: acceptNotifAsk is
                // called, with no permission request.
                SourceChip("不要了", true, Modifier.fillMaxWidth()) { vm.acceptNotifAsk() }
            }
        }
    }
}
