package app.zenmerex.android.ble

import app.zenmerex.android.domain.SessionEvent

object EndOfWorkout {
    /**
     * Decodes the end-of-workout summary; returns null if shorter than 20 bytes.
     */
    fun decode(data: ByteArray): SessionEvent.EndOfWorkout? {
        // The last field is the uint16 at offset 18, so 20 bytes are needed. Bytes past 19 are
        // ignored.
        if (data.size < 20) return null
        // A raw value of 0 means no recovery HR was reported, so it maps to null.
        val hrRaw = PM5Bytes.uint8(data, 16)
        // Elapsed time is in 0.01 s, so raw 123456 becomes 1234.56 s. Distance and pace are in
        // tenths.
        return SessionEvent.EndOfWorkout(
            logEntryDateRaw = PM5Bytes.uint16LE(data, 0),
            logEntryTimeRaw = PM5Bytes.uint16LE(data, 2),
            elapsedSeconds = PM5Bytes.uint24LE(data, 4) / 100.0,
            distanceMeters = PM5Bytes.uint24LE(data, 7) / 10.0,
            averageStrokeRate = PM5Bytes.uint8(data, 10),
            endingHeartRate = PM5Bytes.uint8(data, 11),
            averageHeartRate = PM5Bytes.uint8(data, 12),
            minHeartRate = PM5Bytes.uint8(data, 13),
            maxHeartRate = PM5Bytes.uint8(data, 14),
            dragFactorAverage = PM5Bytes.uint8(data, 15),
            recoveryHeartRate = if (hrRaw == 0) null else hrRaw,
            workoutType = PM5Bytes.uint8(data, 17),
            averagePaceSecondsPer500m = PM5Bytes.uint16LE(data, 18) / 10.0,
        )
    }
}
