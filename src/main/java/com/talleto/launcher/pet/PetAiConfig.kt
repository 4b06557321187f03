/*
 * Gathers every pet chat setting in one immutable data class. It covers the chat endpoint and
 * model, naming and owner details, a second backend's switch and addresses, sound cues, and news
 * and stock inputs.
 */
package com.talleto.launcher.pet

/**
 * Every field has a default, so PetAiConfig() is complete as it stands, with chat left off until
 * enabled is set true.
 */
data class PetAiConfig(
    val enabled: Boolean = false,
    val provider: String = "Agnes AI",
    val url: String = "https://api.agnes-ai.cn/v1/chat/completions",
    val model: String = "agnes-2.5-flash",
    val key: String = "",
    val petName: String = "小雪",
    /** 用户自定义兴趣 */
    val interests: String = "",
    /** 宠物称呼主人的名字 */
    val ownerTitle: String = "主人",
    /** 主人简介 */
    val ownerIntro: String = "",
    /** 小智 AI 后端开关，默认关 */
    val xiaozhi: Boolean = false,
    /** 小智后端地址 */
    val xiaozhiUrl: String = "wss://api.tenclass.net/xiaozhi/v1/",
    val xiaozhiOta: String = "https://api.tenclass.net/xiaozhi/ota/",
    /** MCP 接入点；空=未配置 */
    val mcpEndpoint: String = "",
    /** 小智“说话”提示音 */
    val xiaozhiChatSound: Boolean = true,
    /** 小智“播报”提示音 */
    val xiaozhiNewsSound: Boolean = true,
    /** 新闻功能开关 */
    val newsEnabled: Boolean = true,
    /** 自选股代码（用户填，可留空） */
    val stockCodes: String = "",
)
