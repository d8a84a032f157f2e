package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.SessionSegment
import app.zenmerex.android.domain.SessionSegments
import app.zenmerex.android.domain.SessionSplits
import app.zenmerex.android.domain.WorkoutScoring
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.sync.best
import app.zenmerex.android.ui.library.AttemptActionBand
import app.zenmerex.android.ui.library.AttemptsTable
import app.zenmerex.android.ui.library.AttemptsTableView
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.WorkoutActionRowLabel
import app.zenmerex.android.ui.shared.WorkoutRowPart
import app.zenmerex.android.ui.shared.WorkoutRowView
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.appSectionBody

import com.composables.icons.lucide.List
import com.composables.icons.lucide.Lucide

import java.time.Instant
import java.util.UUID

/** The session's workout header: one row per linked workout, then the
 *  PRIMARY workout's attempt table. Multi-workout sessions label the
 *  table with the primary workout's title. Renders nothing when no
 *  workout is linked. */
@Composable
fun SessionWorkoutSection(
    workouts: List<SessionWorkout>,
    attempts: List<WorkoutAttempt>,
    sessionId: UUID,
    modifier: Modifier = Modifier,
    /** The athlete's 5k best, forwarded to the workout rows and the
     *  attempt table. `null` = none. */
    pb5kSeconds: Int? = null,
    onOpenWorkout: (UUID) -> Unit = {},
    /** "Compare with this session" on a row from another session.
     *  `null` = compare (and row selection) not offered. */
    onCompare: ((WorkoutAttempt) -> Unit)? = null,
    /** Opens another attempt's own session. `null` = not offered. */
    onOpenSession: ((WorkoutAttempt) -> Unit)? = null,
    /** How many rows the session-scoped table shows before the
     *  overflow row. */
    limit: Int = SESSION_ATTEMPTS_SHOWN,
    /** Attempt row initially open in the table. */
    initialOpenAttempt: String? = null,
    /** Fallback start time for the PRIMARY workout row when no attempt
     *  carries one. Non-primary rows never get a timing. */
    sessionStartedAt: Instant? = null,
    /** Fallback zone for the PRIMARY workout row, used only when there
     *  are no attempts at all. */
    sessionZone: String? = null,
) {
    // Held above the empty guard; the open row resets when the session changes.
    val openCompare = remember(sessionId) {
        // Keyed only on sessionId, so initialOpenAttempt is read once per session. A later value
        // for the same session is ignored.
        mutableStateOf(initialOpenAttempt)
    }
    // Null only when workouts is empty.
    val primary = primaryWorkout(workouts) ?: return
    // This session's own attempt, if it has synced.
    val current = attempts
        .firstOrNull { it.sessionId.equals(sessionId.toString(), ignoreCase = true) }
    // The attempts' order decides which rows fall in the leading window.
    val rows = sessionAttemptRows(attempts, limit)
    // The latest attempt dates the primary workout's row.
    val pick = attempts.maxByOrNull { it.startedAt }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionBand(
            title = if (workouts.size > 1) "The workouts in this session" else "This workout",
            detail = attemptsDetail(attempts),
        )
        workouts.forEach { wo ->
            WorkoutRowView(
                wo.template,
                origin = "Custom",
                modifier = Modifier.fillMaxWidth(),
                pb5kSeconds = pb5kSeconds,
                onInspect = { onOpenWorkout(wo.template.id) },
                part = WorkoutRowPart.Face,
                // Timing only on the PRIMARY row; other rows stay
                // timing-agnostic rather than borrowing the primary's slot.
                lastUsed = when (wo.template.id) {
                    // startedAt feeds maxByOrNull, so it is never null. The sessionStartedAt
                    // fallback applies only when there are no attempts.
                    primary.template.id ->
                        pick?.startedAt ?: sessionStartedAt
                    else -> null
                },
                lastUsedZone = when (wo.template.id) {
                    // The zone falls back to sessionZone only with no attempts at all. A latest
                    // attempt without a timezone leaves it null rather than pairing the session's
                    // zone with that attempt's time.
                    primary.template.id ->
                        pick?.timezone
                            ?: (if (attempts.isEmpty()) sessionZone else null)
                    else -> null
                },
            )
            HairlineDivider(color = AppTheme.Palette.separator)
        }
        Column(
            modifier = Modifier.appSectionBody(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            // A single workout needs no title, since its row above already names it.
            if (workouts.size > 1) {
                // Which workout the table below speaks for.
                AppText(
                    text = primary.template.title,
                    style = AppTheme.Typography.subheadline
                        .copy(fontWeight = FontWeight.SemiBold),
                )
            }
            if (attempts.isEmpty()) {
                // No attempts yet: the session hasn't synced.
                AppText(
                    text = "This session hasn't reached the server yet — " +
                        "your other attempts will show up here once it has.",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            } else {
                AttemptsTableView(
                    attempts = rows,
                    metric = WorkoutScoring.metric(primary.template),
                    pb5kSeconds = pb5kSeconds,
                    expanded = if (onCompare != null) openCompare.value else null,
                    onExpand = if (onCompare != null) {
                        { id -> openCompare.value = id }
                    } else {
                        null
                    },
                    expansion = if (onCompare != null) {
                        { row ->
                            if (row.sessionId.equals(
                                    sessionId.toString(),
                                    ignoreCase = true,
                                )
                            ) {
                                // This session's own row offers no actions.
                            } else {
                                AttemptActionBand(
                                    compareTitle = "Compare with this session",
                                    onCompare = if (attempts.size > 1) {
                                        { onCompare(row) }
                                    } else {
                                        null
                                    },
                                    onOpenSession = onOpenSession?.let { open ->
                                        { open(row) }
                                    },
                                    modifier = Modifier.padding(
                                        vertical = AppTheme.Spacing.xs,
                                    ),
                                )
                            }
                        }
                    } else {
                        null
                    },
                    reading = current,
                    workoutErgType = primary.template.ergType,
                    // Versions are shown unless every attempt shares one.
                    writesVersions = AttemptsTable.loneVersion(attempts) == null,
                )
                // Rows can exceed the limit through appended bests, so the overflow compares
                // against all attempts. With 7 attempts and 6 rows, "All 7 attempts" still shows.
                if (attempts.size > rows.size) {
                    // Overflow row: opens the primary workout.
                    WorkoutActionRowLabel(
                        title = "All ${attempts.size} attempts",
                        icon = Lucide.List,
                        modifier = Modifier
                            .fillMaxWidth()
                            .appPress(onClick = {
                                onOpenWorkout(primary.template.id)
                            }),
                    )
                }
            }
        }
    }
}

/** The workouts linked to this session's workout segments, distinct and
 *  in recording order. Segments whose template is no longer in the
 *  library are skipped. Each workout keeps its template and the
 *  main-work duration of its first linked segment. */
fun linkedWorkouts(
    session: Session,
    runs: List<PerformedRun>,
    library: List<WorkoutTemplate>,
): List<SessionWorkout> {
    val seen = mutableSetOf<UUID>()
    val out = mutableListOf<SessionWorkout>()
    SessionSegments.build(session, runs).forEach { seg ->
        val id = seg.templateId ?: return@forEach
        // The workout check runs before seen.add, so a non-workout segment never claims an id.
        if (!seg.isWorkout || !seen.add(id)) return@forEach
        // Drop a segment whose workout no longer resolves — a dangling id
        // must not fabricate a workout header over no real template.
        val template = library.firstOrNull { it.id == id } ?: run {
            seen.remove(id)
            return@forEach
        }
        // Only the first linked segment's main-work time is kept. Later segments of the same
        // workout add nothing.
        out += SessionWorkout(template, mainWorkSeconds(seg))
    }
    return out
}

/** Total duration of the segment's main-work splits; a split without an
 *  aligned role counts as main work. */
private fun mainWorkSeconds(seg: SessionSegment): Double {
    val splits = SessionSplits.extract(seg.recording)
    val roles = alignedRoles(seg.roles, splits)
    return splits
        .withIndex()
        .sumOf { (index, split) ->
            val role = roles.getOrElse(index) { SegmentRole.Main }
            if (role == SegmentRole.Main) split.durationSeconds else 0.0
        }
}

/** The workout with the most main-work time (the first one on a tie),
 *  whose attempt table the section shows; `null` when there is none. */
fun primaryWorkout(workouts: List<SessionWorkout>): SessionWorkout? =
    workouts.maxByOrNull { it.mainWorkSeconds } ?: workouts.firstOrNull()

/** How many attempts the session-scoped table shows by default. */
const val SESSION_ATTEMPTS_SHOWN = 5

/** The attempts this session's table shows: the first [limit], plus
 *  each shown row's [best] attempt when no shown row comes from that
 *  attempt's session. Appended in order, so the leading window stays
 *  intact. */
fun sessionAttemptRows(
    attempts: List<WorkoutAttempt>,
    limit: Int = SESSION_ATTEMPTS_SHOWN,
): List<WorkoutAttempt> {
    val rows = attempts.take(limit).toMutableList()
    // Iterate over a snapshot, because bests are appended to rows inside the loop. Appended bests
    // are never examined for bests of their own.
    for (row in rows.toList()) {
        val pb = attempts.best(row) ?: continue
        // The check runs against the growing list, so a best shared by several shown rows is added
        // once. With 8 attempts, limit 5 and one best at position 7, the result has 6 rows.
        if (rows.none { it.sessionId == pb.sessionId }) rows += pb
    }
    return rows
}

/** `null` when there are no attempts; otherwise the attempt count, plus
 *  the version when every attempt shares one. */
private fun attemptsDetail(attempts: List<WorkoutAttempt>): String? = when {
    attempts.isEmpty() -> null
    else -> {
        val n = attempts.size
        // 1 gives "1 attempt"; 3 gives "3 attempts".
        val runs = "$n attempt${if (n == 1) "" else "s"}"
        when (val v = AttemptsTable.loneVersion(attempts)) {
            null -> runs
            else -> "$runs · all $v"
        }
    }
}
