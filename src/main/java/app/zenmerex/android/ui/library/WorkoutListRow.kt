package app.zenmerex.android.ui.library

import app.zenmerex.android.domain.TemplateStanding
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.WorkoutRowHistory
import java.time.Instant
import java.util.UUID

/**
 * A row the workout library list renders from: the workout template plus the context it is
 * grouped, filtered and sorted by (origin, brand colour, schedule/standing, usage and history).
 */
data class WorkoutListRow(
    val id: UUID,
    val template: WorkoutTemplate,
    /** Origin group label: who owns the workout. */
    val origin: String,
    /** `origin`'s brand hex colour, or null when there's no brand. */
    val brandColour: String? = null,
    /** Extra caption text for the row, or null. */
    val extra: String? = null,
    /** Schedule lines for the row, or null. */
    val scheduleLines: List<String>? = null,
    /** Status state of the template, or null. */
    val standing: TemplateStanding? = null,
    val lastUsed: Instant? = null,
    val deadline: Instant? = null,
    /** Has a recorded result. */
    val hasResult: Boolean = false,
    val createdForSort: Instant = Instant.MIN,
    val lastUsedZone: String? = null,
    /** Personal (assigned to a single client). */
    val personal: Boolean = false,
    /** Workout in an open window. */
    val isOpenNow: Boolean = false,
    /** Standalone workout without a plan. */
    val isPlanless: Boolean = false,
    /** The per-row result history. */
    val history: WorkoutRowHistory = WorkoutRowHistory.NotLoaded,
)
