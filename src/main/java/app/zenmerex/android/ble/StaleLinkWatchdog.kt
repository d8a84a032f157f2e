package app.zenmerex.android.ble

/**
 * Decides when a BLE link with no notify activity for a long stretch should be torn down.
 *
 * Pure decision logic. The actual scheduling and time sources belong to the caller,
 * so this stays a clean, deterministic function.
 */
object StaleLinkWatchdog {

    /** How often the watchdog re-checks the link. */
    const val TICK_MILLIS = 60_000L

    /**
     * How long with no notify before the link is considered dead.
     */
    const val IDLE_MILLIS = 20L * 60L * 1_000L

    /**
     * Whether the link should be disconnected now.
     *
     * Only a streaming link, outside a workout, that has seen a notify and then gone quiet past
     * [IDLE_MILLIS]. A link that never produced a notify (`lastActivityAtMillis == null`) is left alone.
     */
    fun shouldDisconnect(
        isStreaming: Boolean,
        isSessionActive: Boolean,
        lastActivityAtMillis: Long?,
        nowMillis: Long,
    ): Boolean {
        if (!isStreaming) return false
        if (isSessionActive) return false
        // null means no notify has arrived yet, so a freshly opened link is never torn down here.
        if (lastActivityAtMillis == null) return false
        // Strictly greater: exactly 1,200,000 ms of silence keeps the link. Checked every
        // TICK_MILLIS, teardown lands up to a minute later.
        return nowMillis - lastActivityAtMillis > IDLE_MILLIS
    }
}
