/*
 * Builds the short texts shown for a club workout. These are the schedule or result line for a
 * series entry, a meta line of block summary, pace, scoring rule and turnout, the top-three board
 * with the viewer's own row, and each row's gap to the leader. Every function is pure: it reads
 * sync and schedule values, plus the current instant where needed, and returns strings, tones or
 * rows without shared state.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.ui.graphics.Color
import app.zenmerex.android.domain.AttemptDelta
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.WorkoutScoring
import app.zenmerex.android.domain.summaryString
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.MyResult
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.ui.library.LeaderGap
import java.time.Instant

/**
 * Returns text, tone and a highlight flag. The flag is true when the viewer has a result or the
 * entry closes today, and the result is null when there is nothing to show.
 */
fun neighbourLine(
    e: ClubSeriesEntry?,
    mine: LeaderEntry?,
    now: Instant,
    schedule: ClubSchedule,
): Triple<String, ClubOverview.Tone, Boolean>? {
    // an upcoming workout only says when it opens
    if (e?.isUpcoming == true) {
        // An upcoming entry with no opening time yields null instead of falling through to the
        // closing text.
        return e.opensAt?.let { Triple("opens ${schedule.moment(it, now)}", ClubOverview.Tone.Muted, false) }
    }
    val soon = e?.closesToday(now, schedule) == true
    val bits = buildList {
        if (mine != null) add("You ✓ ${mine.valueStr}")
        // A closed entry says "closed" with an optional moment; any other entry shows "until" only
        // when it has a closing time.
        if (e?.state == ScheduleState.Closed) {
            add("closed${e.closesAt?.let { " ${schedule.moment(it, now)}" } ?: ""}")
        } else if (e?.closesAt != null) add("until ${schedule.moment(e.closesAt, now)}")
    }
    // For example, a null entry with no result of the viewer's gives null.
    if (bits.isEmpty()) return null
    // rowed outranks closing-today
    return if (mine != null) Triple(bits.joinToString(" · "), ClubOverview.Tone.Done, true)
    else Triple(bits.joinToString(" · "), if (soon) ClubOverview.Tone.Soon else ClubOverview.Tone.Muted, soon)
}

internal fun clubWorkoutMetaLine(workout: ClubWorkoutItem, memberCount: Int?, pb5kSeconds: Int?, donePercent: Int? = workout.donePercent): String {
    val w = workout.asTemplate()
    val parts = mutableListOf<String>()
    
    // Falls back to every block when none has the Main role, so the first block still gets
    // summarised.
    val mains = w.blocks.filter { it.role == SegmentRole.Main }.ifEmpty { w.blocks }
    mains.firstOrNull()?.let { parts.add(it.summaryString) }
    
    w.averageTargetPace(pb5kSeconds)?.let { parts.add("${PaceMath.formatTenths(it)} /500 m") }
    
    // An empty stored rule is replaced by a description derived from the template.
    val rule = if (workout.scoringRule.isEmpty()) WorkoutScoring.shortDescription(w) else workout.scoringRule
    parts.add(rule)
    
    // the turnout is only shown when no completion percentage is given
    if (donePercent == null) clubWorkoutTurnout(workout.doneCount, memberCount)?.let { parts.add(it) }
    
    return parts.joinToString(" · ")
}

/**
 * For example, 4 done of 10 members gives "4 of 10 have". With no member count and 1 done it gives
 * "1 has done it", and 0 done without members gives null.
 */
internal fun clubWorkoutTurnout(doneCount: Int?, memberCount: Int?): String? = when {
    doneCount != null && memberCount != null && memberCount > 0 -> "$doneCount of $memberCount have"
    doneCount != null && doneCount != 0 -> "$doneCount ${if (doneCount == 1) "has" else "have"} done it"
    else -> null
}

internal fun boardRows(
    board: List<LeaderEntry>,
    mine: MyResult?,
    myName: String?,
): BoardRows {
    val myRank = mine?.rank
    // A top-three row whose rank equals the viewer's rank is marked as the viewer's even when the
    // board did not flag it.
    val top = board.take(3).map { if (!it.isMe && myRank != null && it.rank == myRank) it.copy(isMe = true) else it }
    // No separate row is built when the viewer is already in the top three, has no rank, or the
    // board is empty.
    if (mine == null || myRank == null || myRank <= 3 || board.isEmpty()) return BoardRows(top, null)
    // Prefers the flagged row and then a rank match. This may be null when the viewer is off the
    // fetched board, leaving the fields to come from the viewer's own result.
    val row = board.firstOrNull { it.isMe } ?: board.firstOrNull { it.rank == myRank }
    val me = LeaderEntry(
        rank = myRank,
        username = row?.username ?: myName ?: "You",
        valueStr = mine.valueStr ?: row?.valueStr ?: "",
        isMe = true,
        averageWatts = row?.averageWatts ?: mine.takeIf { it.metric == "power" }?.value?.let { Math.round(it).toInt() },
        achievedAt = mine.rowedAt ?: row?.achievedAt,
        value = mine.value ?: row?.value,
        metric = mine.metric ?: row?.metric,
    )
    return BoardRows(top, me)
}

/**
 * Marks the viewer's row among [rows] by rank. Rows are returned unchanged when
 * [myRank] is null.
 */
fun markedBoard(rows: List<LeaderEntry>, myRank: Int?): List<LeaderEntry> =
    if (myRank == null) rows else rows.map { if (!it.isMe && it.rank == myRank) it.copy(isMe = true) else it }

/**
 * How a row compares against the leader: by the shared metric when both rows carry
 * the same one, otherwise by average watts. Null when there's nothing to compare.
 */
internal fun boardGap(entry: LeaderEntry, leader: LeaderEntry?, clubTint: Color, leadTint: Color): LeaderGap? {
    if (leader == null) return null
    val lm = leader.metric; val lv = leader.value; val ev = entry.value
    val (metric, lead, mine) = when {
        // The shared metric is used only when both values are positive, so the division below has
        // a non-zero denominator.
        lm != null && lv != null && ev != null && entry.metric == lm && lv > 0.0 && ev > 0.0 ->
            Triple(lm, lv, ev)
        else -> {
            val lw = leader.averageWatts; val ew = entry.averageWatts
            // Leader watts must be positive, because they become the divisor for power.
            if (lw == null || ew == null || lw <= 0) return null
            Triple("power", lw.toDouble(), ew.toDouble())
        }
    }
    // Only "time" ranks lower values as better. A leader at 400 s against an entry at 420 s gives
    // a share of 400/420 ≈ 0.95, while 180 W against 200 W gives 0.9.
    val lower = metric == "time"
    val isLeader = entry.rank == 1
    // share of the leader's mark; for time, lower is better
    val share = if (lower) lead / mine else mine / lead
    // the leader's row carries no gap text
    val delta = if (isLeader) null else AttemptDelta.of(metric, lead, mine)
    // Only a row ranked first gets the lead tint; all other rows get the club tint.
    return LeaderGap(share, delta?.text, if (isLeader) leadTint else clubTint)
}
