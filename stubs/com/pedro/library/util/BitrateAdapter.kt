// Stand-in for RootEncoder (not served here): a small rule for the encoder's bitrate, lower under
// congestion, else raised toward the maximum and never above it.
package com.pedro.library.util

/**
 * Congestion scales the bitrate by 8/10, otherwise by 11/10, then caps it at the maximum: 1000
 * becomes 800 or 1100.
 */
class BitrateAdapter(private val listener: Listener) {
    interface Listener {
        fun onBitrateAdapted(bitrate: Int)
    }

    private var maxBitrate = Int.MAX_VALUE

    fun setMaxBitrate(bitrate: Int) { maxBitrate = bitrate }

    fun adaptBitrate(actualBitrate: Long, hasCongestion: Boolean) {
        val next = if (hasCongestion) actualBitrate * 8 / 10 else actualBitrate * 11 / 10
        listener.onBitrateAdapted(next.coerceAtMost(maxBitrate.toLong()).toInt())
    }
}
