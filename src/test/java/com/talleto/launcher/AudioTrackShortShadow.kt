package com.talleto.launcher

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Host fix (registered in robolectric.properties): Robolectric's AudioTrack takes only byte
 * writes; PCM written as 16-bit samples goes the same way, little-endian, so its listeners hear it.
 */
@Implements(AudioTrack::class)
class AudioTrackShortShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val bytes = ByteArray(size * 2)
        for (i in 0 until size) {
            bytes[2 * i] = data[offset + i].toByte()
            bytes[2 * i + 1] = (data[offset + i].toInt() shr 8).toByte()
        }
        return native_write_byte(bytes, 0, bytes.size, format, blocking) / 2
    }
}
