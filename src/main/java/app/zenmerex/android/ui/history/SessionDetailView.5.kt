package app.zenmerex.android.ui.history

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import app.zenmerex.android.domain.AttemptDelta
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.SegmentFacts
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.Session
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ListNoticeRow
import kotlin.math.abs

@Composable
private fun standingAgainstBest(attempts: List<WorkoutAttempt>, mine: WorkoutAttempt?): AnnotatedString? {
    mine ?: return null
    val best = bestFor(attempts, mine) ?: return null
    // When this session is the best, the label replaces any delta.
    if (best.sessionId == mine.sessionId) {
        return buildAnnotatedString { withStyle(SpanStyle(color = AppTheme.Palette.ink)) { append("personal best") } }
    }
    val delta = AttemptDelta.of(mine.metric, scored(best), scored(mine)) ?: return null
    val tint = when (delta.better) {
        true -> AppTheme.Palette.diffGood
        false -> AppTheme.Palette.diffBad
        // A delta with no direction is shown in neutral text.
        null -> AppTheme.Palette.textSecondary
    }
    return buildAnnotatedString {
        withStyle(SpanStyle(color = tint)) { append(delta.text) }
        withStyle(SpanStyle(color = AppTheme.Palette.inkFaint)) { append(" vs best") }
    }
}

/**
 * Power is compared as whole watts from smartAvgWatt, falling back to value when that is absent.
 * Both sides pass through here, so the delta always compares like with like.
 */
private fun scored(attempt: WorkoutAttempt): Double? =
    if (attempt.metric == "power") {
        attempt.smartAvgWatt?.toInt()?.toDouble() ?: attempt.value
    } else attempt.value

/**
 * Surfaces this session's repeated shapes and points at the shared summary, where the same shape
 * was rowed in every other session as well.
 */
@Composable
private fun PieceDoorway(
    pieces: List<SessionPiece>,
    facts: List<SegmentFacts>,
    session: Session,
    onOpenShape: (String) -> Unit,
) {
    // Durations of the main splits; only a workout with exactly one of them gets notices.
    val prescribed = facts.flatMap { fact ->
        fact.splits.mapIndexedNotNull { index, split ->
            split.durationSeconds.takeIf { index < fact.roles.size && fact.roles[index] == SegmentRole.Main }
        }
    }
    // No notices at all unless exactly one main duration is prescribed; zero or several main
    // durations render nothing.
    if (prescribed.size != 1) return
    // Recorded durations may drift from the prescription, so a piece counts as main within half a
    // second of it.
    val main = pieces.filter { piece ->
        piece.role == "main" && prescribed.any { abs(it - piece.durationSeconds) < 0.5 }
    }

    // One notice per shape key.
    val shapes = main.groupBy { it.shapeKey }

    shapes.forEach { (shapeKey, reps) ->
        val probe = reps.first()
        // Without a known count the shape is treated as rowed before.
        val priorAppearances = probe.shapeReps ?: 2

        val here = if (reps.size == 1) "1 here" else "${reps.size} here"
        // An unknown total is dropped, leaving only the count here.
        val everTotal = probe.shapeReps?.let { "$it in all" }

        ListNoticeRow(
            title = if (priorAppearances > 1) {
                "${shapeName(probe, session)} — you have rowed this before"
            } else {
                "Your first ${shapeName(probe, session)}"
            },
            detail = if (priorAppearances > 1) {
                "${listOfNotNull(here, everTotal).joinToString(" · ")} · see every one, in the context it was rowed in."
            } else {
                "Row it again and they line up on one page, in the context each was rowed in."
            },
            showChevron = true,
            onClick = { onOpenShape(shapeKey) },
        )
    }
}

private fun shapeName(piece: SessionPiece, session: Session): String {
    // The first character after the last ':' picks the unit. Only 'd' shows distance; anything
    // else, or an empty key, shows duration.
    val unit = piece.shapeKey.substringAfterLast(':').firstOrNull()
    val amount = when (unit) {
        'd' -> DistanceDisplay.string(piece.distanceMeters)
        else -> LiveFormat.hms(piece.durationSeconds)
    }
    return session.resolvedErgType?.let { "$amount on the ${it.label}" } ?: amount
}
