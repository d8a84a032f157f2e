package app.zenmerex.android.ble

import app.zenmerex.android.domain.SessionEvent

/**
 * Pure decoder for the PM5 General Status notification: Elapsed Time (uint24 LE / 100 s), Distance
 * (uint24 LE / 10 m), WorkoutType, IntervalType, Workout State, Rowing State, Stroke State, Total
 * Work Distance (uint24 LE m), Workout Duration (uint24 LE), Duration Type and Drag Factor.
 * Needs ≥ 19 bytes.
 */
object GeneralStatus {
    fun decode(data: ByteArray): SessionEvent.GeneralStatus? {
        // The last field read is byte 18, so anything shorter returns null rather than indexing
        // out of range.
        if (data.size < 19) return null
        // Example: bytes 0x10 0x27 0x00 at offset 0 give 10000, which is 100.0 s. The same bytes
        // at offset 3 give 1000.0 m.
        return SessionEvent.GeneralStatus(
            elapsedSeconds = PM5Bytes.uint24LE(data, 0) / 100.0,    // Elapsed Time, uint24 LE / 100 s
            distanceMeters = PM5Bytes.uint24LE(data, 3) / 10.0,     // Distance, uint24 LE / 10 m
            workoutType = PM5Bytes.uint8(data, 6),                  // WorkoutType
            intervalType = PM5Bytes.uint8(data, 7),                 // IntervalType
            workoutState = PM5Bytes.uint8(data, 8),                 // Workout State
            rowingState = PM5Bytes.uint8(data, 9),                  // Rowing State
            strokeState = PM5Bytes.uint8(data, 10),                 // Stroke State
            totalWorkDistanceMeters = PM5Bytes.uint24LE(data, 11),  // Total Work Distance, m
            workoutDurationRaw = PM5Bytes.uint24LE(data, 14),       // Workout Duration (0.01 s if time, else m/cal)
            workoutDurationType = PM5Bytes.uint8(data, 17),         // Workout Duration Type
            dragFactor = PM5Bytes.uint8(data, 18),                  // Drag Factor
        )
    }
}
