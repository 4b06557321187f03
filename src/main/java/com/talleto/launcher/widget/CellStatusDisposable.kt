/*
 * Ends a Compose disposable effect by re-listening the cell listener with LISTEN_NONE, which stops
 * its telephony callbacks. Any exception from that deprecated call is swallowed.
 */
package com.talleto.launcher.widget

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class CellStatusDisposable(
    private val scope: DisposableEffectScope,
    private val tm: TelephonyManager,
    private val listener: CellStatusListener,
) : DisposableEffectResult {
    @Suppress("DEPRECATION")
    override fun dispose() {
        runCatching { tm.listen(listener, PhoneStateListener.LISTEN_NONE) }
    }
}
