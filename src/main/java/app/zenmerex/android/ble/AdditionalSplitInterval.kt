package app.zenmerex.android.ble

import app.zenmerex.android.domain.SessionEvent

internal object AdditionalSplitInterval {
    /**
     * Distance is a 24-bit count of centimetres: raw 123456 becomes 1234.56 m. Interval time is in
     * tenths of a second.
     */
    fun decode(data: ByteArray): SessionEvent.AdditionalSplitInterval? {
        // The last field read is byte 17, so 18 bytes is the minimum; shorter packets decode to
        // null rather than throwing.
        if (data.size < 18) return null
        // 0xFF marks an unavailable value; byte 18 is only present in longer packets
        return SessionEvent.AdditionalSplitInterval(
            intervalMeters = PM5Bytes.uint24LE(data, 0).toDouble() / 100.0,
            splitNumber = PM5Bytes.uint8(data, 3),
            restTimeSeconds = PM5Bytes.uint8(data, 4).takeIf { it != 0xFF },
            restDistanceMeters = PM5Bytes.uint8(data, 5).takeIf { it != 0xFF },
            intervalTimeSeconds = PM5Bytes.uint16LE(data, 6).toDouble() / 10.0,
            intervalDistanceMeters = PM5Bytes.uint16LE(data, 8),
            splitPaceSecondsPer500m = PM5Bytes.uint16LE(data, 10),
            splitSpeedMetersPerSecond = PM5Bytes.uint16LE(data, 12).toDouble() / 1000.0,
            splitPowerWatts = PM5Bytes.uint16LE(data, 14),
            splitCalories = PM5Bytes.uint8(data, 16),
            splitWattMinutes = PM5Bytes.uint8(data, 17),
            intervalCalories = if (data.size >= 19) PM5Bytes.uint8(data, 18) else null,
        )
    }
}
