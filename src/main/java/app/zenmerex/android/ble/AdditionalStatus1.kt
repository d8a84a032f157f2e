package app.zenmerex.android.ble

import app.zenmerex.android.domain.SessionEvent

internal object AdditionalStatus1 {
    /**
     * Elapsed time is in hundredths of a second but interval time is in thousandths: raw 5000
     * becomes 5.0 s.
     */
    fun decode(data: ByteArray): SessionEvent.AdditionalStatus1? {
        // The last field read is byte 16, so 17 bytes is the minimum; shorter packets decode to
        // null.
        if (data.size < 17) return null
        // 0xFF marks an unavailable value
        return SessionEvent.AdditionalStatus1(
            elapsedTimeSeconds = PM5Bytes.uint24LE(data, 0).toDouble() / 100.0,
            intervalTimeSeconds = PM5Bytes.uint16LE(data, 3).toDouble() / 1000.0,
            averageHeartRateBpm = PM5Bytes.uint8(data, 5),
            restingHeartRateBpm = PM5Bytes.uint8(data, 6).takeIf { it != 0xFF },
            avgStrokeRateStrokesPerMinute = PM5Bytes.uint16LE(data, 7).toDouble() / 100.0,
            ratioAvgStrokeRate = PM5Bytes.uint16LE(data, 9).toDouble() / 100.0,
            instantaneousPowerWatts = PM5Bytes.uint16LE(data, 11),
            totalCalories = PM5Bytes.uint24LE(data, 13).toDouble() / 100.0,
            recoveryHeartRateBpm = PM5Bytes.uint8(data, 16),
        )
    }
}
