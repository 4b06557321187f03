/*
 * Records each endpoint string into capturedDelegate before forwarding it. A repeated capture
 * overwrites the stored value and calls the host again.
 */
package com.talleto.launcher.pet

import androidx.compose.runtime.MutableState

// 捕获到 MCP 地址后的回调：记下已捕获的地址，并转给宿主 'onMcpEndpointCaptured'。
internal class McpEndpointCaptor(
    private val onMcpEndpointCaptured: (String) -> Unit,
    private val capturedDelegate: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(u: String) {
        capturedDelegate.value = u
        onMcpEndpointCaptured(u)
    }
}
