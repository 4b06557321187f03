/*
 * Turns each signal-strength callback into a fresh CellStatus made of the signal level and a label
 * for the data network type.
 */
package com.talleto.launcher.widget

import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import androidx.compose.runtime.MutableState

@Suppress("DEPRECATION")
internal class CellStatusListener(
    private val tm: TelephonyManager,
    private val status: MutableState<CellStatus>,
) : PhoneStateListener() {
    override fun onSignalStrengthsChanged(strength: SignalStrength) {
        // -1 marks an unknown level
        val level = strength.level.takeIf { it >= 0 } ?: -1
        // If reading the network type throws, for example a SecurityException, the label becomes
        // an empty string and the callback does not crash.
        val type = runCatching { tm.dataNetworkType.cellNetworkLabel() }.getOrDefault("")
        status.value = CellStatus(level, type)
    }
}
