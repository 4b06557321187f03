package com.talleto.launcher.pet

/**
 * 伙伴档案:尺寸、朝向、动作池、人设与各类自定义表。
 */
class PetProfile(
    val id: String,
    val name: String = id,
    val bigH: Float = 0.62f,
    val smallH: Float = 450f,
    val handH: Float = 0.64f,
    val facing: String = "left",
    val norm: Float = 1f,
    val actions: List<String> = emptyList(),            // 可用动作池
    val persona: PetPersona = PetPersona(),
    val actionMeta: Map<String, ActionCap> = emptyMap(), // 每动作能力位
    val sceneChains: Map<String, List<String>> = emptyMap(),
    val actionLines: Map<String, List<String>> = emptyMap(),
    /** 触摸分区 → 反应池。 */
    val touchMap: Map<String, List<String>> = emptyMap(),
    /** 首/身/尾分区分段线(归一化)。 */
    val hitBands: FloatArray = floatArrayOf(0.20f, 0.40f, 0.62f),
    val manualOnly: Set<String> = emptySet(),
) {
    /** 按 norm 归一的身高(norm 下限 0.1) */
    val bodyH: Float get() = smallH / norm.coerceAtLeast(0.1f)

    /** 镜像方向:右朝向 = -1 */
    val facingSign: Float get() = if (facing == "right") -1f else 1f

    /** 场景链:自定义在前,内置兜底,去重。 */
    fun sceneChain(scene: String, builtin: List<String>): List<String> =
        ((sceneChains[scene] ?: emptyList()) + builtin).distinct()

    /** 动作台词:自定义的非空台词优先,否则取内置。 */
    fun randomLine(builtin: List<String>, key: String): String =
        actionLines[key]?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }
            ?.random() ?: builtin.random()
}
