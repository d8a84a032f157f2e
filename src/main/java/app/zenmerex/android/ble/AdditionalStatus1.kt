package app.zenmerex.android.ble

import app.zenmerex.android.domain.SessionEvent

internal object AdditionalStatus1 {
    /**
     * Elapsed time, paces and rest time are in hundredths of a second, speed in thousandths of a
     * m/s: raw 5000 becomes 5.0 m/s.
     */
    fun decode(data: ByteArray): SessionEvent.AdditionalStatus1? {
        // The last field read is byte 16, so 17 bytes is the minimum; shorter packets decode to
        // null.
        if (data.size < 17) return null
        // 0xFF marks an unavailable heart rate
        return SessionEvent.AdditionalStatus1(
            elapsedSeconds = PM5Bytes.uint24LE(data, 0).toDouble() / 100.0,
            speedMetersPerSecond = PM5Bytes.uint16LE(data, 3).toDouble() / 1000.0,
            strokeRate = PM5Bytes.uint8(data, 5),
            heartRate = PM5Bytes.uint8(data, 6).takeIf { it != 0xFF },
            currentPaceSecondsPer500m = PM5Bytes.uint16LE(data, 7).toDouble() / 100.0,
            averagePaceSecondsPer500m = PM5Bytes.uint16LE(data, 9).toDouble() / 100.0,
            restDistanceMeters = PM5Bytes.uint16LE(data, 11),
            restSeconds = PM5Bytes.uint24LE(data, 13).toDouble() / 100.0,
            machineType = PM5Bytes.uint8(data, 16),
        )
    }
}
