/*
 * Renders the pet AI section: a switch for a custom OpenAI-compatible backend with its connection
 * and persona fields, then a switch for Xiaozhi voice with its endpoints, sound and news switches.
 * Each row reads its value straight from settings and writes through the matching actions
 * callback, so nothing is held locally. Each block's fields show only while its own switch is on,
 * and the news sound switch also depends on the news switch.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider

@Composable
internal fun ColumnScope.PetAiSettingsGroup(
    settings: LauncherSettings,
    actions: LauncherActions,
) {
                    // The subtitle embeds provider and model, so if either is blank it shows as
                    // empty text around the dot.
                    SettingSwitchRow(
                        "启用自定义AI",
                        if (settings.petAiEnabled)
                            "已开启：${settings.petAiProvider} · ${settings.petAiModel}" +
                                "——管她日常的言行举止与小智时代所有闲时表现（小智已自动关闭）"
                        else "关闭中：她按内置的作息和随机习惯生活（开启会自动关闭小智）",
                        settings.petAiEnabled,
                        onToggle = actions.onSetPetAiEnabled,
                    )
                    // The connection and name fields are hidden, not cleared, when this is off, so
                    // their saved values stay in settings.
                    if (settings.petAiEnabled) {
                        SettingsDivider()
                        // Each row passes label, saved value and setter in that order, with desc
                        // as the hint under it.
                        AiFieldRow(
                            "服务商名称", settings.petAiProvider, actions.onSetPetAiProvider,
                            desc = "展示用，随意填",
                        )
                        AiFieldRow(
                            "接口地址", settings.petAiUrl, actions.onSetPetAiUrl,
                            desc = "OpenAI 兼容 chat/completions 完整地址",
                        )
                        AiFieldRow(
                            "模型名称", settings.petAiModel, actions.onSetPetAiModel,
                            desc = "如 agnes-2.5-flash",
                        )
                        AiFieldRow(
                            "API Key", settings.petAiKey, actions.onSetPetAiKey,
                            desc = "服务商提供的密钥，只保存在本机",
                        )
                        // Who she is and who you are, for her replies.
                        AiFieldRow("宠物名字", settings.petAiPetName, actions.onSetPetAiPetName, desc = "你怎么叫她（默认：小雪）")
                        // The defaults named in these descs are only hint text; the rows pass the
                        // saved value as it is, which may be empty.
                        AiFieldRow("她对你的称呼", settings.petAiOwnerTitle, actions.onSetPetAiOwnerTitle, desc = "她怎么叫你（默认：主人）")
                        AiFieldRow("关于你", settings.petAiOwnerIntro, actions.onSetPetAiOwnerIntro, desc = "一两句自我介绍，她聊天时会记得")
                    }

                    // ── 接入小智 ──
                    SettingsDivider()
                    // This switch sits outside the custom AI block, so it shows whether or not
                    // custom AI is on.
                    SettingSwitchRow(
                        "接入小智语音识别",
                        if (settings.petAiXiaozhi)
                            "已开启：双击宠物的语音对话全托管给小智（服务端大模型，更准）；自定义AI已自动关闭"
                        else "开启后双击宠物的语音对话全托管给小智（高精度）；会自动关闭自定义AI，两套 AI 只用一个。推荐用页首的「一键配置小智」自动完成开关、称呼与绑定全流程",
                        settings.petAiXiaozhi,
                        onToggle = actions.onSetPetAiXiaozhi,
                    )
                    // Everything from here to the end is inside this block, so both news switches
                    // also vanish when Xiaozhi is off.
                    if (settings.petAiXiaozhi) {
                        // The official addresses quoted in desc are only hints; the field shows
                        // and edits whatever address is saved.
                        AiFieldRow(
                            "小智 WS 地址", settings.petAiXiaozhiUrl, actions.onSetPetAiXiaozhiUrl,
                            desc = "官方默认 wss://api.tenclass.net/xiaozhi/v1/（自建服务端改成自己的）",
                        )
                        AiFieldRow(
                            "小智 OTA 地址", settings.petAiXiaozhiOta, actions.onSetPetAiXiaozhiOta,
                            desc = "注册并下发连接参数的入口；自建服务端填自己的（官方默认 https://api.tenclass.net/xiaozhi/ota/）",
                        )
                        AiFieldRow(
                            "小智 MCP 接入点", settings.petAiMcpEndpoint, actions.onSetPetAiMcpEndpoint,
                            desc = "「帮我打开微信」功能用：xiaozhi.me 控制台 → 智能体配置 → 扩展能力 → MCP接入点，复制 wss 地址粘贴到这里；留空则宠物不会打开应用，其余功能照常",
                        )
                        // 语音聊天开关 —— 关掉只是不出声，聊天功能照常
                        SettingSwitchRow(
                            "语音聊天（只控制声音）",
                            if (settings.petAiXiaozhiChatSound)
                                "开：双击宠物跟她聊天、她回到桌面跟你打招呼，都用手机外放说话（气泡文字同步显示）"
                            else "关：只是不出声，聊天功能照常——双击宠物聊天、回桌打招呼都继续，回复改成只显示文字气泡（安静场合用）",
                            settings.petAiXiaozhiChatSound,
                            onToggle = actions.onSetPetAiXiaozhiSound,
                        )
                        // ── 新闻播报：「播报新闻」管播不播，「用语音播报新闻」管出不出声 ──
                        SettingsDivider()
                        // This switch decides whether broadcasts happen at all; the next one only
                        // decides whether they are spoken.
                        SettingSwitchRow(
                            "播报新闻",
                            if (settings.petAiNewsEnabled)
                                "开：新闻每天播一次——上午 10 点后你回到桌面时播（当天只此一条，不重复）；勾了「股票」则开市期间约每半小时念一次股价（离开桌面就不播）。只想知道她说了什么、不想被吵到，关掉下面的声音开关即可"
                            else "关：她不再主动播报任何新闻（定时新闻与股票行情都不播，也不冒气泡），下面的声音开关随之作废；想听再打开。你主动问她新闻不受影响",
                            settings.petAiNewsEnabled,
                            onToggle = actions.onSetPetAiNewsEnabled,
                        )
                        SettingsDivider()
                        // The subtitle checks news off first, then the sound flag. The checked
                        // value is shown true only when both flags are true: with news off and
                        // sound saved true it reads off and, being disabled, can't be toggled, yet
                        // the saved sound flag stays true, so turning news back on shows it on
                        // again.
                        SettingSwitchRow(
                            "用语音播报新闻",
                            if (!settings.petAiNewsEnabled) "上面的「播报新闻」已关闭，这个开关暂时用不上"
                            else if (settings.petAiXiaozhiNewsSound) "开：播报时用手机外放念出来（气泡文字同步显示）"
                            else "关：只是不出声，新闻照常定时播报——内容改成只显示文字气泡（觉得吵就关这个，聊天不受影响）",
                            // 「播报新闻」关闭时，这个开关显示为关并且不可操作
                            settings.petAiXiaozhiNewsSound && settings.petAiNewsEnabled,
                            onToggle = actions.onSetPetAiXiaozhiNewsSound,
                            enabled = settings.petAiNewsEnabled,
                        )
                    }
}
