package app.zenmerex.android.domain

import java.util.UUID

/** The snapshot of one finished interval. */
data class CompletedLap(
    val id: UUID = UUID.randomUUID(),
    val intervalIndex: Int,
    val kind: IntervalKind,
    val target: Target?,
    val plannedDuration: Duration,
    val actualSeconds: Double,
    val actualMeters: Double,
    val avgHR: Int,
    val maxHR: Int,
    val avgPower: Int,
    val avgStrokeRate: Int,
    val templateName: String?,
    val skipped: Boolean = false,
    val runId: Int = 0,
)
