package app.zenmerex.android.sync

import app.zenmerex.android.ui.clubs.ClubSchedule
import app.zenmerex.android.ui.clubs.listLines
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A planned workout offered for anyone to try — the read-only sibling of a club's
 * own view. It's a single club's published workout, so it carries the same
 * display rules (`listLines`, the series name): no parallel model to drift.
 */
@Serializable(with = OpenWorkoutSerializer::class)
data class OpenWorkout(
    /** Who put it on — a club or a commercial studio. Leads the source line. */
    val source: String,
    /**
     * The club's id, used only to resolve the schedule through
     * `ClubSchedule.of(clubId, timeZone)`.
     */
    val clubId: UUID? = null,
    /** How many people have done this workout; listed in the facts when positive. */
    val done: Int = 0,
    /** The club's brand colour, if it has one. */
    val brandColour: String? = null,
    /** Whether the club has an identity image. */
    val clubHasImage: Boolean = false,
    /** Version of the club's identity image, if any. */
    val imageVersion: String? = null,
    val workout: ClubWorkoutItem,
) {
    /**
     * The source always leads, even with no facts. Example: source "Harbour", done 3, no series or
     * window gives "Harbour · 3 people have done this".
     */
    val sourceLine: String get() =
        (listOf(source) + facts()).joinToString(" · ")

    /** The series name, window and `done` count, joined; null shows no line. */
    val detailLine: String? get() =
        facts().takeIf { it.isNotEmpty() }?.joinToString(" · ")

    /**
     * The workout's schedule lines, anchored to the schedule that
     * `ClubSchedule.of` resolves for this club and the workout's own time zone.
     */
    val scheduleLines: List<String>
        get() = workout.listLines(ClubSchedule.of(clubId, workout.timeZone))

    /**
     * The order here sets the order in both lines: series, window, then count. An empty list makes
     * detailLine null.
     */
    private fun facts(): List<String> = buildList {
        workout.seriesName?.let(::add)
        workout.window?.let(::add)
        // Zero or negative counts add nothing, and exactly one reads in the singular.
        if (done > 0) {
            add("$done ${if (done == 1) "person has" else "people have"} done this")
        }
    }
}
