package app.zenmerex.android.domain

import java.util.UUID

/**
 * A single interval of a prepared workout, in workout order.
 */
data class PreparedInterval(
    val id: UUID,
    val index: Int,
    val kind: IntervalKind,
    val target: app.zenmerex.android.domain.Target?,
    val duration: Duration,
    /** Which part of the workout (warm-up, main set, cool-down) this interval belongs to. */
    val role: SegmentRole = SegmentRole.Main,
) {
    /**
     * Returns a copy with the given duration and a fresh [id].
     */
    fun withDuration(newDuration: app.zenmerex.android.domain.Duration) = copy(id = UUID.randomUUID(), duration = newDuration)

    /** Upper-case label for the interval; rest intervals are always "REST". */
    val displayName: String
        get() = when {
            // Every non-Work kind reads REST whatever its role, so a rest inside the warm-up is
            // still labelled REST.
            kind != IntervalKind.Work -> "REST"
            else -> when (role) {
                // Role only distinguishes work intervals; Main maps to WORK.
                SegmentRole.Warmup -> "WARM UP"
                SegmentRole.Cooldown -> "COOL DOWN"
                SegmentRole.Main -> "WORK"
            }
        }
}
