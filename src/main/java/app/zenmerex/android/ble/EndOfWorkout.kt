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
        // A raw value of 0 means no minimum HR was reported, so it maps to null.
        val hrRaw = PM5Bytes.uint8(data, 16)
        // Distance is in 0.01 m, so raw 123456 becomes 1234.56 m. Stroke count and pace are in
        // tenths.
        return SessionEvent.EndOfWorkout(
            elapsedTimeSec = PM5Bytes.uint16LE(data, 0),
            calories = PM5Bytes.uint16LE(data, 2),
            distanceMeters = PM5Bytes.uint24LE(data, 4) / 100.0,
            strokeCount = PM5Bytes.uint24LE(data, 7) / 10.0,
            drag = PM5Bytes.uint8(data, 10),
            gpsReserved = PM5Bytes.uint8(data, 11),
            stopType = PM5Bytes.uint8(data, 12),
            ergMachineType = PM5Bytes.uint8(data, 13),
            workoutType = PM5Bytes.uint8(data, 14),
            intervalType = PM5Bytes.uint8(data, 15),
            minimumHR = if (hrRaw == 0) null else hrRaw,
            restHR = PM5Bytes.uint8(data, 17),
            avgPace = PM5Bytes.uint16LE(data, 18) / 10.0,
        )
    }
}
