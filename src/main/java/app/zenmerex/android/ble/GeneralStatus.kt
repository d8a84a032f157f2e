package app.zenmerex.android.ble

import app.zenmerex.android.domain.SessionEvent

/**
 * Pure decoder for the PM5 General Status notification: Elapsed Time (uint24 LE / 100 s), Distance
 * (uint24 LE / 10 m), Workout State, DrivePhase, WorkoutType, ItemCount, ErgMachineType, Erg Status,
 * Safety Flags and two trailing single bytes. Needs ≥ 19 bytes.
 */
object GeneralStatus {
    fun decode(data: ByteArray): SessionEvent.GeneralStatus? {
        // The last field read is byte 18, so anything shorter returns null rather than indexing
        // out of range.
        if (data.size < 19) return null
        // Example: bytes 0x10 0x27 0x00 at offset 0 give 10000, which is 100.0 s. The same bytes
        // at offset 3 give 1000.0 m.
        return SessionEvent.GeneralStatus(
            elapsedSec = PM5Bytes.uint24LE(data, 0) / 100.0, // Elapsed Time, uint24 LE / 100 s
            distanceM = PM5Bytes.uint24LE(data, 3) / 10.0,   // Distance, uint24 LE / 10 m
            workoutState = PM5Bytes.uint8(data, 6),          // Workout State
            strokeState = PM5Bytes.uint8(data, 7),           // DrivePhase (PM5 StrokeState)
            workoutType = PM5Bytes.uint8(data, 8),           // WorkoutType
            itemCount = PM5Bytes.uint8(data, 9),             // ItemCount
            ergMachineType = PM5Bytes.uint8(data, 10),       // ErgMachineType
            ergStatusFlags = PM5Bytes.uint24LE(data, 11),    // Erg Status
            safetyFlags = PM5Bytes.uint24LE(data, 14),       // Safety Flags
            liveSpeedMS = PM5Bytes.uint8(data, 17),          // live speed
            strokeNumber = PM5Bytes.uint8(data, 18),         // live stroke count (uint8)
        )
    }
}
