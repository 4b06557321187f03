package com.talleto.launcher.pet

import org.json.JSONObject

class ChatController(
    private var say: (String) -> Unit,
) {
    private data class ChatReply(val say: String, val action: String, val shy: Boolean)

    // Takes the JSON object out of the model's reply; plain text or broken JSON becomes the spoken line.
    private fun parseReply(content: String): ChatReply? {
        /**
         * Newlines become spaces before parsing, so a raw line break inside a JSON string no
         * longer makes the object invalid.
         */
        val t = content.replace("\n", " ").trim()
        if (t.isEmpty()) return null
        /**
         * Taking the first '{' through the last '}' keeps nested braces and drops any text around
         * the object, so 'ok {"say":"hi"} ~' parses as {"say":"hi"}.
         */
        val s = t.indexOf('{'); val e = t.lastIndexOf('}')
        /**
         * This also catches a '}' that appears before the first '{'.
         */
        if (s < 0 || e <= s) return ChatReply(t.take(120), "", false)
        return runCatching {
            val obj = JSONObject(t.substring(s, e + 1))
            ChatReply(
                say = obj.optString("say").trim().take(120),
                action = obj.optString("action").trim(),
                shy = obj.optBoolean("shy", false),
            )
        }.getOrNull() ?: ChatReply(t.take(120), "", false)
    }

    /**
     * The prompt demands the say/action/shy JSON that parseReply reads, and parseReply still caps
     * say at 120 characters.
     */
    private fun chatPrompt(petName: String, ownerTitle: String, actions: String, formNote: String): String =
        "你是住在用户手机桌面里的桌面宠物${petName}，正在和用户面对面语音聊天。" +
            "称呼用户为「${ownerTitle}」。\n" +
            "用户的话来自语音识别，可能有同音错字（如 舞/无/五、跳/调、抱/报、小/晓），" +
            "结合语境理解真实意图，不要纠正或提错字。\n" +
            "用户可能让你做动作表演，说法很随意（如 跳一段、来支舞、扭一段=跳舞；" +
            "笑一个、比个心、对我笑=开心地笑；转个圈、转一圈=转圈跳舞；" +
            "狂笑、捧腹大笑=边跳边大笑；伸个懒腰、舒展一下=伸懒腰；吓我一跳=吓一跳）。" +
            "可用动作：$actions 。这是全部能力，清单外的一律不会。\n" +
            "你还能切换大小形态：$formNote。用户让你变小、变成小人、变得小小的、缩小，就 action=\"small\"；" +
            "让你变大、变成大人、变得大大的、回家、回去，就 action=\"big\"；已经是那个形态就在 say 里说明、action 留空。\n" +
            "无论聊天还是被要求做动作，只返回 JSON：" +
            "{\"say\":\"台词\",\"action\":\"动作名或空\",\"shy\":false}\n" +
            "规则：①普通聊天/问答→action 空、say=回复，像面对面说话：口语化、俏皮、一两句短句" +
            "（尽量不超过25个字），不要列表引号表情，绝不说自己是AI；" +
            "②用户让你做动作且可用动作里有→action=该动作名（括号里的英文原名），say=简短答应的话；" +
            "③用户要的动作不在清单里→action 空、shy=true、say=害羞地承认自己不会（短）。"

    private companion object {
        val COMMAND_KEYWORDS: List<Triple<String, String, String>> = emptyList()
        val FORM_KEYWORDS_SMALL: List<String> = emptyList()
        val FORM_KEYWORDS_BIG: List<String> = emptyList()
        val COMMANDABLE: List<Pair<String, String>> = emptyList()
    }
}
