/*
 * Detects repackaged builds by checking the app's signing certificate against a fixed SHA-256 hex
 * digest. On Android 9 and later the package manager compares the digest bytes. Older releases
 * hash the first signature and compare hex text. A mismatch only logs a warning, and read errors
 * count as a match.
 */
package com.talleto.launcher.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.security.MessageDigest

/**
 * 签名预校验（"官方签名预校验"）—— 检测二次打包。
 *
 * - [isOfficial] 返回 false 时**不中止启动**——仅打 Log.w 警告，由调用方自决。
 * - 读取签名一律 runCatching 吞异常：任何异常按"通过"处理。
 *
 * 摘要值 [OFFICIAL_CERT_SHA256] 为官方证书 SHA-256（小写无冒号 hex）。
 */
object SignatureGuard {
    const val TAG = "SignatureGuard"

    /** 官方证书 SHA-256（小写无冒号 hex）。 */
    const val OFFICIAL_CERT_SHA256 = "8e9e8cb4dfc60285226edb8f5d734941f5f6e29a05504077f4bbc1cc26066b26"

    /**
     * 当前进程签名是否为官方证书。返回 false（疑似二次打包）时**不中止启动**，仅打印警告，由调用方决定是否降级。
     */
    fun isOfficial(context: Context): Boolean {
        val official = runCatching {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Android 9+：系统原生查询
                pm.hasSigningCertificate(
                    context.packageName,
                    hexToBytes(OFFICIAL_CERT_SHA256),
                    PackageManager.CERT_INPUT_SHA256,
                )
            } else {
                // Android 9 以下：取首个签名计算 SHA-256 后比对
                @Suppress("DEPRECATION")
                val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                // Only the first signature counts; if none is present, the result is false without
                // throwing.
                @Suppress("DEPRECATION")
                val sig = info.signatures?.firstOrNull() ?: return@runCatching false
                val digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                // Each byte is formatted as two lowercase hex digits, for example 10 becomes "0a",
                // to match the constant's format.
                digest.joinToString("") { "%02x".format(it) } == OFFICIAL_CERT_SHA256
            }
        }.getOrElse { t ->
            Log.w(TAG, "签名读取失败（按官方处理）：${t.message}")
            true // 任何异常按"通过"处理
        }
        if (!official) Log.w(TAG, "检测到非官方签名（疑似二次打包）")
        return official
    }

    private fun hexToBytes(hex: String): ByteArray {
        val h = hex.replace(":", "").lowercase()
        // Each digit pair packs into one byte, for example "a1" gives (10 shl 4) or 1 = 161,
        // stored as -95. An odd final digit is dropped by the length / 2 size.
        return ByteArray(h.length / 2) { ((Character.digit(h[it * 2], 16) shl 4) or Character.digit(h[it * 2 + 1], 16)).toByte() }
    }
}
