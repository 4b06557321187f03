/*
 * Adapts a one-shot OTA result callback to a coroutine. Invoking it resumes the suspended caller
 * with the result, which may be null. Each instance should be invoked only once.
 */
package com.talleto.launcher

import com.talleto.launcher.pet.XiaozhiClient
import kotlinx.coroutines.CancellableContinuation

internal class OtaResultCallback(
    private val cont: CancellableContinuation<XiaozhiClient.OtaResult?>
) : (XiaozhiClient.OtaResult?) -> Unit {
    override fun invoke(result: XiaozhiClient.OtaResult?) { cont.resumeWith(Result.success(result)) }
}
