/*
 * Blocks the launcher behind a full-screen terms screen until the user accepts, then shows the
 * wrapped content instead. The gate reads a boolean flag from private SharedPreferences when it
 * first enters composition. Accepting writes the flag and flips local state, so the content
 * appears at once. Declining asks for confirmation and then finishes the activity's task affinity
 * without saving anything. The screen switches between two section lists and renders the chosen
 * one as a single styled, scrollable text, with the action buttons fixed below it.
 */
package com.talleto.launcher

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talleto.launcher.ui.LightSheetTheme
import com.talleto.launcher.ui.LocalSheetColors

/**
 * 首次安装使用须知门禁：未同意前展示全屏协议界面（阻断主页与后续功能），同意后放行。
 */
@Composable
fun FirstRunConsentGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // remember reads the preference only on the gate's first composition, so later changes to the
    // stored flag are not observed; the flag and this state stay in step only through the onAgree
    // callback.
    var agreed by remember { mutableStateOf(FirstRunConsent.isAgreed(context)) }
    if (agreed) {
        content()
    } else {
        // The flag is persisted before the state is flipped. Setting only the state would let the
        // user in now, but the screen would appear again after a restart.
        FirstRunConsentScreen(onAgree = {
            FirstRunConsent.setAgreed(context)
            agreed = true
        })
    }
}

/** 首次同意标记：保存在本机 SharedPreferences，同意后不再弹出门禁。 */
object FirstRunConsent {
    /**
     * The read and the write must use the same file and key. Renaming either makes existing
     * installs look as if they never agreed, because getBoolean falls back to false for a missing
     * key.
     */
    private const val PREFS = "first_run_consent"
    private const val KEY_AGREED = "agreed"

    fun isAgreed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false)

    fun setAgreed(context: Context) {
        // apply() queues the write asynchronously and returns at once, so the gate opens without
        // waiting for disk; nothing in this file sets the flag back to false.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, true).apply()
    }
}

/**
 * Holds two pieces of screen-local state, the selected tab and the dialog visibility, and both are
 * lost if the screen leaves composition. Apart from exiting, the only way forward is onAgree,
 * which the caller uses to persist consent and unblock.
 */
@Composable
private fun FirstRunConsentScreen(onAgree: () -> Unit) {
    val context = LocalContext.current
    // Any value other than 0 selects the privacy text, because the when at the body treats
    // everything else as the else branch.
    var tab by remember { mutableStateOf(0) } // 0=用户协议 1=隐私政策
    // Set by the left button; cleared by either dialog button or by dismissing the dialog.
    var showExitConfirm by remember { mutableStateOf(false) }
    LightSheetTheme {
        val c = LocalSheetColors.current
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F6F8)) {
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 18.dp, vertical = 10.dp)) {
                Text(
                    text = "无疆桌面",
                    color = c.accent,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(top = 6.dp, bottom = 2.dp)
                )
                Text(
                    text = "使用前请阅读并同意以下条款",
                    color = c.divider,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                // 协议/隐私 切换
                Row(modifier = Modifier.fillMaxWidth()) {
                    // List positions are the tab values: 0 is the user agreement and 1 the privacy
                    // policy, matching the when that picks the body text.
                    val tabs = listOf("用户协议", "隐私政策")
                    tabs.forEachIndexed { i, title ->
                        val selected = tab == i
                        // Modifier order matters here. The end padding sits outside clickable and
                        // background, so the 10 dp gap between tabs is neither tappable nor
                        // coloured. The inner horizontal padding lies inside the background, so
                        // the label is inset within the highlighted pill.
                        Box(
                            modifier = Modifier
                                .padding(end = 10.dp)
                                .height(34.dp)
                                .clickable { tab = i }
                                .background(if (selected) c.accent else Color.Transparent, RoundedCornerShape(10.dp))
                                .padding(horizontal = 18.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = title,
                                color = if (selected) Color.White else c.textPrimary,
                                fontSize = 14.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                            )
                        }
                    }
                }
                // The body box below takes weight(1f), so it fills only the height left between
                // the tabs and the buttons and the buttons stay on screen. Scrolling is applied
                // before the inner padding, so the padding scrolls with the text.
                Spacer(modifier = Modifier.height(10.dp))
                // 正文：仅此区域可滚动，深色文字 + 浅色底，便于阅读与重点标注
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .border(1.dp, c.divider, RoundedCornerShape(14.dp))
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 14.dp)
                ) {
                    val sections = when {
                        tab == 0 -> userAgreementSections
                        else -> privacyPolicySections
                    }
                    // 渲染正文：以 "* " 开头的行加粗、含 "★" 的行整段加深；不做 markdown 解析，段落间留空行
                    Text(
                        text = buildAnnotatedString {
                            // Sections are joined into one string. For ("A", "x\n\ny") followed by
                            // ("B", "z"), the output is "A\nx\ny\n\nB\nz", with the extra-bold
                            // span covering only the first "A".
                            sections.forEachIndexed { idx, (title, body) ->
                                if (idx > 0) append("\n\n")
                                val tIdx = idx == 0 // 仅文档标题（《用户协议》等）加粗；章节小标题在 UI 上靠层级自然区分
                                // length before the append marks where the title starts, so
                                // addStyle covers exactly the range [t0, length) of the text just
                                // added.
                                val t0 = length
                                append(title)
                                if (tIdx) addStyle(SpanStyle(fontSize = 15.sp, fontWeight = FontWeight.ExtraBold), t0, length)
                                // Each line is trimmed, and empty ones are skipped. Blank lines
                                // inside a body therefore vanish, and every kept line is placed on
                                // its own line directly under the previous one.
                                body.lines().forEach { raw ->
                                    val line = raw.trim()
                                    // return@forEach skips only this line and continues with the
                                    // next one, not the whole section.
                                    if (line.isEmpty()) return@forEach
                                    append("\n")
                                    val s0 = length
                                    append(line)
                                    when {
                                        // The star check runs first, so a line that has a star and
                                        // also starts with "* " gets Bold, not ExtraBold.
                                        line.contains("★") -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), s0, length)
                                        line.startsWith("* ") -> addStyle(SpanStyle(fontWeight = FontWeight.ExtraBold), s0, length)
                                    }
                                }
                            }
                        },
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                        color = c.textPrimary
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // Both buttons get weight(1f), so they split the row equally around the 12 dp
                // spacer.
                Row(modifier = Modifier.fillMaxWidth()) {
                    ConsentButton(
                        text = "不同意并退出",
                        filled = false,
                        modifier = Modifier.weight(1f),
                        onClick = { showExitConfirm = true }
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    ConsentButton(
                        text = "已阅读并同意",
                        filled = true,
                        modifier = Modifier.weight(1f),
                        onClick = onAgree
                    )
                }
            }
        }

        if (showExitConfirm) {
            // usePlatformDefaultWidth = false drops the platform's dialog width limit, so the
            // card's width comes from its 28 dp horizontal padding.
            Dialog(
                onDismissRequest = { showExitConfirm = false },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = 28.dp)
                        .background(Color.White, RoundedCornerShape(16.dp))
                        .padding(horizontal = 22.dp, vertical = 20.dp)
                ) {
                    Text("确认退出？", color = c.accent, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "须同意使用协议与隐私政策后才能使用\"无疆桌面\"。若不同意，应用将退出。",
                        color = c.textPrimary,
                        fontSize = 13.5.sp,
                        lineHeight = 20.sp
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // In the dialog, the filled, emphasised style goes to returning, the
                        // reverse of the main row; returning only hides the dialog.
                        ConsentButton(
                            text = "返回",
                            filled = true,
                            modifier = Modifier.weight(1f),
                            onClick = { showExitConfirm = false }
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // The cast yields null when the composition's context is not an Activity,
                        // and then only the dialog closes. finishAffinity ends this activity and
                        // those below it in the task with the same affinity. No consent is
                        // written, so the screen returns on the next start.
                        ConsentButton(
                            text = "退出应用",
                            filled = false,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                showExitConfirm = false
                                (context as? Activity)?.finishAffinity()
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one of two styles. Filled uses the accent colour with white semibold text and no border;
 * unfilled uses a white surface with a 1 dp divider-coloured border and secondary text. The
 * caller's modifier comes first, so its weight applies before the fixed 46 dp height and the click
 * handler.
 */
@Composable
private fun ConsentButton(
    text: String,
    filled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val c = LocalSheetColors.current
    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier = modifier.height(46.dp).clickable(onClick = onClick),
        shape = shape,
        color = if (filled) c.accent else Color.White,
        border = if (filled) null else BorderStroke(1.dp, c.divider)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = text,
                color = if (filled) Color.White else c.textSecondary,
                fontSize = 15.sp,
                fontWeight = if (filled) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}

/**
 * 用户协议 / 隐私政策正文。
 * 首项为文档标题与前言，其后为各章节 {title, body}。
 */
internal val userAgreementSections: List<Pair<String, String>> = listOf(
    "《用户协议》" to "更新日期：2026-09-30\n生效日期：2026-09-30\n\n欢迎使用无疆桌面（以下简称\"本软件\"）。本协议是您与本软件开发者之间就使用本软件订立的协议。您勾选同意本协议或实际使用本软件，即表示您已阅读并理解本协议全部内容。",
    "一、软件说明" to "1. 本软件是一款 Android 桌面启动器（Launcher），提供桌面布局自定义、桌面组件、主题皮肤、桌面宠物等个性化功能。\n2. 本软件由个人开发者免费提供，通过官方网站 launcher-site.example 及正规应用商店分发。",
    "二、软件的获取与更新" to "1. 您应从官方网站、官方发布渠道或正规应用商店获取本软件；从非官方渠道获取的软件可能被篡改，由此造成的损失开发者不承担责任。\n2. 为改进产品与修复问题，本软件可能向您提供版本更新提示。更新提示需要联网检查版本信息，您可以暂缓更新，但旧版本可能存在已在新版修复的缺陷。",
    "三、使用规范" to "1. 您承诺在使用本软件过程中遵守法律法规，不得利用本软件从事违法违规活动。\n2. 未经许可，不得对本软件进行反向工程、二次打包、篡改，或将本软件用于商业牟利。",
    "四、第三方服务" to "1. 本软件部分功能依赖第三方服务：桌面宠物语音功能由小智（xiaozhi.me）提供；AI 对话功能由您自行配置的 AI 服务商提供；在线主题、宠物包获取与版本更新检查由官方网站提供。\n2. 第三方服务的使用规则与隐私处理适用其各自的政策，因第三方服务产生的争议请与其运营方解决。",
    "五、免责声明" to "1. 本软件按\"现状\"提供。因系统兼容性、设备差异、系统更新等导致的异常，开发者将尽力修复，但不作无故障保证。\n2. 桌面布局与设置保存在您设备本机；清除应用数据或卸载本软件会删除这些数据，请自行谨慎操作与备份。",
    "六、协议的变更与终止" to "1. 随版本更新，开发者可能对本协议进行修订，修订内容随新版本公布。\n2. 您卸载本软件即视为本协议终止。",
    "七、联系我们" to "如有问题或建议，可通过官方网站 launcher-site.example 获取反馈渠道。"
)

/**
 * Same shape as the user agreement list. Only the first pair's title is rendered extra bold, so
 * reordering the list changes which heading is emphasised. Body lines are split on newlines, and
 * blank ones are dropped when shown.
 */
internal val privacyPolicySections: List<Pair<String, String>> = listOf(
    "《隐私政策》" to "更新日期：2026-09-30\n生效日期：2026-09-30\n\n无疆桌面（以下简称\"本软件\"）非常重视您的个人信息保护。本政策向您说明本软件处理信息的范围与方式。您同意本政策后，本软件才会进行其中描述的网络活动；不同意则无法使用本软件。",
    "一、我们处理的信息" to "1. 本地数据：您的桌面布局、组件设置、壁纸、主题、宠物包与偏好设置，全部保存在您设备上本软件的私有目录中，不上传、不同步。\n2. 版本与装机统计：为提供更新提示与统计真实装机量，本软件会向官网服务器（launcher-site.example）发送应用版本号，以及一个首次使用时随机生成的设备标识（UUID）。该标识不含 IMEI、设备序列号等任何硬件信息，与您的身份无关；卸载重装后会重新生成。\n3. 您主动提供的内容：配置 AI 对话功能时填写的接口地址、模型名称与密钥仅保存在本机，仅用于连接您指定的服务，对话内容会发送给您配置的服务商处理；开启\"接入小智\"语音功能后，语音音频与文字消息将经由小智官方服务（tenclass.net / xiaozhi.me）传输与处理。\n4. 组件按需读取：添加联系人组件时按您的选择读取该联系人；设置壁纸或图片组件时读取您选择的图片；网络文字组件按您自行填写的接口地址拉取数据。相关读取仅在对应功能使用时进行。",
    "二、权限使用说明" to "通知使用权：读取应用通知以在桌面显示消息气泡；无障碍功能：实现全面屏手势悬浮条与手势操作；设备管理器：实现\"双击空白锁屏\"；联系人：仅在您添加联系人组件并选择联系人时读取；存储/相册：仅在您设置壁纸或导入图片时读取您选择的图片。\n以上能力均在对应功能开启或使用时申请，可在系统设置中随时关闭；关闭后对应功能不可用，其余功能不受影响。",
    "三、信息的共享" to "除实现上述功能所必需（对话内容发送给您配置的 AI 服务商、语音消息发送给小智服务）外，我们不会向任何第三方提供您的信息，不进行广告追踪，不建立用户画像。",
    "四、信息存储与删除" to "本机数据随应用存续保存在您的设备上，卸载本软件或清除应用数据时全部删除；服务器侧仅保留匿名的装机计数（随机设备标识与版本号）。",
    "五、未成年人保护" to "若您是未满 14 周岁的未成年人，请在监护人陪同下阅读本政策，并在征得监护人同意后使用本软件。",
    "六、政策更新" to "本政策可能随版本更新而修订，修订后的版本将在本页与官网公布。",
    "七、联系我们" to "如对本政策有任何疑问、意见或建议，可通过官方网站 launcher-site.example 联系我们。"
)
