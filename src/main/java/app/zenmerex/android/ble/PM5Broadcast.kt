package app.zenmerex.android.ble

/** Source of the most recent GENERAL_STATUS broadcast seen from a PM5. */
interface PM5Broadcast {
    /**
     * Null when no GENERAL_STATUS broadcast is available; compare `atMillis` to judge staleness.
     */
    fun latestGeneralStatus(): Snapshot?

    /** Workout and rowing state of a GENERAL_STATUS broadcast, stamped with when it was seen. */
    data class Snapshot(
        val workoutType: Int,
        val workoutState: Int,
        val rowingState: Int,
        val atMillis: Long,
    )
}
