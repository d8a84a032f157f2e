package app.zenmerex.android.ble

import app.zenmerex.android.domain.SessionEvent

internal object AdditionalSplitInterval {
    /**
     * Elapsed time is in hundredths of a second, average pace in tenths, speed in thousandths of a
     * m/s: raw 4167 becomes 4.167 m/s.
     */
    fun decode(data: ByteArray): SessionEvent.AdditionalSplitInterval? {
        // The last field always read is byte 17, so 18 bytes is the minimum; shorter packets
        // decode to null rather than throwing.
        if (data.size < 18) return null
        // 0xFF marks an unavailable heart rate; byte 18 is only present in longer packets
        return SessionEvent.AdditionalSplitInterval(
            elapsedSeconds = PM5Bytes.uint24LE(data, 0).toDouble() / 100.0,
            avgStrokeRate = PM5Bytes.uint8(data, 3),
            workHeartRate = PM5Bytes.uint8(data, 4).takeIf { it != 0xFF },
            restHeartRate = PM5Bytes.uint8(data, 5).takeIf { it != 0xFF },
            avgPaceSecondsPer500m = PM5Bytes.uint16LE(data, 6).toDouble() / 10.0,
            totalCalories = PM5Bytes.uint16LE(data, 8),
            avgCaloriesPerHour = PM5Bytes.uint16LE(data, 10),
            avgSpeedMetersPerSecond = PM5Bytes.uint16LE(data, 12).toDouble() / 1000.0,
            avgPowerWatts = PM5Bytes.uint16LE(data, 14),
            splitAvgDragFactor = PM5Bytes.uint8(data, 16),
            splitNumber = PM5Bytes.uint8(data, 17),
            ergMachineType = if (data.size >= 19) PM5Bytes.uint8(data, 18) else null,
        )
    }
}
