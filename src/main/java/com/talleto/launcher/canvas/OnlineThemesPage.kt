/*
 * Shows the online theme catalogue as a two-column card grid, and provides two form helpers for
 * interest settings. OnlineThemesPage keeps a Loading, Error or Ready state that a LaunchedEffect
 * fills by calling OnlineThemeRepository.fetchThemes, and the effect runs again whenever the retry
 * counter changes. Each Ready theme becomes an OnlineThemeCard, which loads its own preview and
 * falls back to swatch blocks. The page owns the set of names being downloaded and hands it, with
 * the callbacks, to ThemeDownloadAction for each card's button. InterestPicker parses a
 * separator-delimited topic string into preset chips plus a free-text field built from AiFieldRow,
 * which keeps a local draft so outside updates do not move the cursor while the user types.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.OnlineThemeRepository
import com.talleto.launcher.data.SkinInfo
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.SettingActionRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SettingsGroup
import com.talleto.launcher.ui.SourceChip
import com.talleto.launcher.ui.settingsRowPadding
import kotlinx.coroutines.launch

/**
 * 官网主题页：拉取官网主题清单，每行两张卡片展示，卡片按钮下载安装。
 */
@Composable
fun OnlineThemesPage(
    /** 已安装主题的 sid，用于给卡片打「已安装」标记 */
    installedSids: Set<String>,
    /** 安装完成后应用主题 */
    onApplySkinFile: (SkinInfo) -> Unit,
    /** 安装完成后通知刷新主题列表 */
    onSkinListChanged: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = LocalSheetColors.current

    // State starts as Loading, so the first composition shows the loading text before the fetch
    // returns.
    var state by remember { mutableStateOf<OnlineThemesState>(OnlineThemesState.Loading) }
    // This is kept as a MutableState holder rather than a delegated var so the same holder can be
    // passed to ThemeDownloadAction; cards look it up by theme name, so two themes sharing a name
    // show the same downloading status.
    val downloading = remember { mutableStateOf<Set<String>>(emptySet()) }

    // reloadKey 作 LaunchedEffect 的 key：重试时改它，协程重启并重新拉取
    var reloadKey by remember { mutableStateOf(0) }
    LaunchedEffect(reloadKey) {
        // Resetting to Loading before each fetch makes a retry from the Error branch show the
        // loading text again instead of the old error.
        state = OnlineThemesState.Loading
        state = try {
            OnlineThemesState.Ready(OnlineThemeRepository.fetchThemes())
        } catch (e: Throwable) {
            // A thrown error with no message falls back to a fixed network-error text, so the
            // Error branch always has something to display.
            OnlineThemesState.Error(e.message ?: "网络异常")
        }
    }

    SettingsGroup(
        "官网主题",
        "以下主题来自无疆桌面官网，点\"下载安装\"会自动应用到桌面，装完即用；安装过的主题也出现在上一页\"主题选择\"的列表里，随时可换回"
    ) {
        // Capturing the state into st lets the smart cast to Error or Ready hold for the whole
        // branch, which a delegated var would not allow.
        when (val st = state) {
            // —— 加载中 ——
            OnlineThemesState.Loading -> Text(
                text = "正在获取官网主题清单…",
                modifier = Modifier.padding(horizontal = settingsRowPadding, vertical = 20.dp),
                color = colors.textHint,
                fontSize = 13.sp
            )

            // —— 拉失败：说明原因 + 重试 ——
            is OnlineThemesState.Error -> {
                Text(
                    text = "获取失败：${st.message}\n请检查网络后重试。",
                    modifier = Modifier.padding(horizontal = settingsRowPadding, vertical = 12.dp),
                    color = colors.textHint,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
                SettingsDivider()
                // Incrementing reloadKey changes the LaunchedEffect key, so the effect above
                // starts over and fetches again from Loading.
                SettingActionRow("重试", "重新拉取官网主题清单") { reloadKey++ }
            }

            // —— 成功 ——
            is OnlineThemesState.Ready -> {
                // On an empty list this message shows and chunked yields no rows, so no grid is
                // drawn under it.
                if (st.themes.isEmpty()) {
                    Text(
                        text = "官网上还没有发布主题，稍后再来看看",
                        modifier = Modifier.padding(horizontal = settingsRowPadding, vertical = 20.dp),
                        color = colors.textHint,
                        fontSize = 13.sp
                    )
                }
                // 每行 2 张卡，只有一张时用 Spacer 占住另一格
                st.themes.chunked(2).forEachIndexed { rowIdx, pair ->
                    if (rowIdx > 0) Spacer(Modifier.height(12.dp))
                    // Rows come from chunked(2), with a 12 dp spacer only before rows after the
                    // first; for example, five themes give rows of 2, 2 and 1.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each card gets weight 1, so the two cards in a row split the width
                        // equally; installed status is matched by sid but downloading status by
                        // name.
                        pair.forEach { theme ->
                            OnlineThemeCard(
                                theme = theme,
                                installed = theme.sid in installedSids,
                                downloading = theme.name in downloading.value,
                                onInstall = ThemeDownloadAction(theme, scope, downloading, context, onSkinListChanged, onApplySkinFile),
                                modifier = Modifier.weight(1f)
                            )
                        }
                        // On an odd last row the Spacer takes the second weight share, so the lone
                        // card stays half width instead of stretching across the row.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * 官网主题卡：预览图（没有时用色块拼色）+ 名称 / 描述 / 配色圆点 + 底部「下载安装」按钮。
 */
@Composable
fun OnlineThemeCard(
    theme: OnlineThemeRepository.OnlineTheme,
    installed: Boolean,
    downloading: Boolean,
    onInstall: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val colors = LocalSheetColors.current
    // 预览图按主题名加载，拿不到时回退色块
    var thumb by remember(theme.name) { mutableStateOf<ImageBitmap?>(null) }
    // Because remember is keyed on theme.name, thumb resets to null when this card shows another
    // theme, so the old preview is not reused; this effect then loads the new one, and a null
    // result leaves the swatch fallback in place.
    LaunchedEffect(theme.name) {
        thumb = OnlineThemeRepository.loadPreview(context, theme)?.asImageBitmap()
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(colors.cardBg)
            .border(1.dp, colors.divider, RoundedCornerShape(14.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // —— 预览图（没有图时用色板色块拼，最多 5 块；没给色板用默认底色）——
        // 预览区按 9:16 比例，图片用 Crop 填满
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(9f / 16f)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF262B34)),
            contentAlignment = Alignment.TopStart
        ) {
            // Copying thumb into a local val lets the null check smart-cast, which the delegated
            // var would not allow.
            val bmp = thumb
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = "${theme.name} 预览图",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // With no swatches, a single block is drawn with the same colour value as the box
                // background, so the preview area looks plain.
                val pal = theme.swatches.ifEmpty { listOf(0xFF262B34L) }
                Column(
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each block has weight 1, so up to five blocks share the height evenly; with
                    // two swatches, each takes half the padded area minus the 4 dp gap.
                    pal.take(5).forEach { argb ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .clip(RoundedCornerShape(5.dp))
                                .background(Color(argb))
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // 名称 + 安装态（「已安装」提示——仍可重装覆盖，只是先告知一声）
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the name the width left over, so the installed tag stays visible and
            // long names are cut off with an ellipsis instead.
            Text(
                text = theme.name,
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                // 单行，超长用「…」截断
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Being installed only adds this label and changes the button text; the button stays
            // enabled, so the theme can be installed again.
            if (installed) {
                Spacer(Modifier.width(6.dp))
                Text(text = "已安装", color = colors.accent, fontSize = 11.sp)
            }
        }
        // A blank description is skipped entirely, so no empty text or top padding is added.
        if (theme.desc.isNotBlank()) {
            Text(
                text = theme.desc,
                modifier = Modifier.padding(top = 3.dp),
                color = colors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }

        // 配色圆点：有 swatches 才显示，最多 6 个
        if (theme.swatches.isNotEmpty()) {
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Up to six dots are drawn, one more than the preview blocks, so with six or more
                // swatches the dots show a colour that the fallback preview omits.
                theme.swatches.take(6).forEach { argb ->
                    // 圆点外加一圈细描边
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(Color(argb))
                            .border(1.dp, colors.divider, CircleShape)
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // —— 下载安装按钮（强调色实心 + 白字；下载中禁用并换文案）——
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(if (downloading) colors.pageBg else colors.accent)
                .clickable(enabled = !downloading) { onInstall() }
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // While downloading, the Box above is not clickable and uses the page background, so
            // another tap cannot start a second install for this card; downloading is checked
            // before installed, so a reinstall in progress reads as downloading.
            Text(
                text = when {
                    downloading -> "下载中…"
                    installed -> "重新安装"
                    else -> "下载安装"
                },
                color = if (downloading) colors.textSecondary else Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * 带标签和提示的单行输入框。输入内容先存在本地草稿里，每次改动都回调 [onChange]。
 */
@Composable
fun AiFieldRow(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    desc: String
) {
    // With no key on remember, value only seeds the draft on the first composition, and later
    // external values arrive through the effect below; TextFieldValue keeps the cursor and
    // selection across recompositions.
    var draft by remember { mutableStateOf(TextFieldValue(value)) }
    var focused by remember { mutableStateOf(false) }
    // 未聚焦时才用外部 value 覆盖草稿，输入中不打断光标
    LaunchedEffect(value) {
        // Only an unfocused field takes the external value, and only when it differs, so a parent
        // that rewrites the text while the user types cannot move the cursor; focused is kept
        // current by onFocusChanged on the field.
        if (!focused && value != draft.text) {
            draft = TextFieldValue(value)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = settingsRowPadding, vertical = 6.dp)
    ) {
        Text(text = label, color = LocalSheetColors.current.textSecondary, fontSize = 12.sp)
        // Each edit updates the draft first and then passes only the plain text up through
        // onChange.
        BasicTextField(
            value = draft,
            onValueChange = { nv ->
                draft = nv
                onChange(nv.text)
            },
            textStyle = TextStyle(color = LocalSheetColors.current.textPrimary, fontSize = 13.sp),
            cursorBrush = SolidColor(LocalSheetColors.current.accent),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(LocalSheetColors.current.chipBg)
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .onFocusChanged { focused = it.isFocused },
            singleLine = true
        )
        Text(text = desc, color = LocalSheetColors.current.textHint, fontSize = 11.sp)
    }
}

/** 预置的兴趣标签 */
val INTEREST_TAGS = listOf(
    "科技数码", "国际时事", "财经", "体育", "影视娱乐", "游戏", "科学探索", "健康养生", "社会热点", "股票"
)

/**
 * 兴趣偏好选择：预置标签按每行 3 个排成芯片，外加自定义话题输入；勾选了「股票」时再显示股票代码输入。
 * [selected] 是用逗号（含中文逗号、顿号）分隔的已选话题。
 */
@Composable
fun InterestPicker(
    selected: String,
    onToggle: (String) -> Unit,
    onCustomChange: (String) -> Unit,
    stockCodes: String,
    onStockChange: (String) -> Unit
) {
    // The string is split on ASCII commas, full-width commas and enumeration commas, then trimmed,
    // with empty parts dropped; for example, "股票, 游戏，AI、" gives 股票, 游戏 and AI.
    val picked = selected.split(',', '，', '、').map { it.trim() }.filter { it.isNotEmpty() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = settingsRowPadding, vertical = 6.dp)
    ) {
        Text(text = "兴趣偏好", color = LocalSheetColors.current.textSecondary, fontSize = 12.sp)
        Text(
            text = "勾选她爱聊的话题：AI 大脑会结合对应新闻头条找话聊，小智模式会定时播报新闻（每次随机挑一个勾选的分类聊）；都不选则聊头条总榜",
            color = LocalSheetColors.current.textHint,
            fontSize = 11.sp
        )
        // The ten preset tags in groups of three give rows of 3, 3, 3 and 1; a chip shows as
        // selected when its exact text is in picked, and a tap passes the tag to onToggle. The
        // custom field below shows only topics that are not presets, so "游戏,新能源" displays 新能源.
        INTEREST_TAGS.chunked(3).forEach { rowTags ->
            ChipRow {
                rowTags.forEach { tag ->
                    SourceChip(tag, tag in picked, Modifier.weight(1f)) { onToggle(tag) }
                }
            }
        }
        // 预置标签之外的已选话题回显到自定义输入框
        AiFieldRow(
            "自定义话题（逗号分隔）",
            picked.filter { it !in INTEREST_TAGS }.joinToString(","),
            onCustomChange,
            "预置标签之外她想关注的关键词（想关注某只股票也可直接写 6 位代码，如 002164）"
        )
        // The stock-code field appears only while the exact stock tag is among the picked topics;
        // unticking the tag hides the field but leaves stockCodes as it is.
        if ("股票" in picked) {
            SettingsDivider()
            // stockCodes is passed as its own value rather than parsed from selected, so codes
            // written in the custom topic field do not show up here.
            AiFieldRow(
                "关注的股票代码（逗号分隔）",
                stockCodes,
                onStockChange,
                "填 6 位代码，多个用逗号隔开（如 002164,600519）。播报时会用语音念出她的口吻版股价涨跌并顺带说个股消息；只在交易时段播报（周一至周五 9:30–11:30、13:00–15:00），且与新闻随机穿插、不会连着播；收盘和节假日不播股票（新闻照常）；代码填错或接口不通会自动跳过、不影响别的播报"
            )
        }
    }
}
