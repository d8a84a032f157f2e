/*
 * Builds a side-by-side comparison of one workout attempt (the subject) against another (the
 * target), picked from a list of attempts. The subject, ranked target candidates, target and
 * ranked subject candidates are set up in that order, each depending on the one before. The rest
 * turns the pair into rep-by-rep verdicts, side labels, scores, subtitles and a summary of the rep
 * pattern.
 */
package app.zenmerex.android.ui.library

import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.sync.RepAmount
import app.zenmerex.android.sync.WorkoutAttempt
import java.time.Instant

class CompareAttempts(
    val attempt: WorkoutAttempt,
    val attempts: List<WorkoutAttempt>,
    val currentVersion: String,
    val subjectId: String = attempt.sessionId,
    val targetId: String? = null,
    val now: Instant = Instant.now(),
) {
    /**
     * If subjectId matches no attempt in the list, the constructor's attempt is used as the
     * subject.
     */
    val subject: WorkoutAttempt = attempts.firstOrNull { it.sessionId == subjectId } ?: attempt

    val orderedCandidates = ranked(subject.sessionId)
    /**
     * Falls back to the top-ranked candidate when targetId is null or not among the candidates;
     * stays null when no other attempt has a smartAvgWatt.
     */
    val target = orderedCandidates.firstOrNull { it.sessionId == targetId } ?: orderedCandidates.firstOrNull()
    /**
     * Excludes the target so the subject list never offers it; with no target nothing is excluded
     * by id.
     */
    val orderedSubjectCandidates = ranked(target?.sessionId)

    /**
     * Drops the excluded id and unscored attempts. The rest are ordered: same ergType as attempt
     * first, then currentVersion, then higher versionNumber (null as 0), then higher smartAvgWatt.
     */
    private fun ranked(excluding: String?): List<WorkoutAttempt> =
        attempts.filter { it.sessionId != excluding && it.smartAvgWatt != null }
            .sortedWith(Comparator { a, b ->
                val aErg = a.ergType == attempt.ergType
                val bErg = b.ergType == attempt.ergType
                if (aErg != bErg) return@Comparator if (aErg) -1 else 1
                val aCurrent = a.version == currentVersion
                val bCurrent = b.version == currentVersion
                if (aCurrent != bCurrent) return@Comparator if (aCurrent) -1 else 1
                // Only reached when neither version is current, since two current attempts share
                // one version; newer version numbers come first.
                if (a.version != b.version) return@Comparator -(a.versionNumber ?: 0).compareTo(b.versionNumber ?: 0)
                -(a.smartAvgWatt ?: 0).compareTo(b.smartAvgWatt ?: 0)
            })

    val defaultTarget: WorkoutAttempt? get() = orderedCandidates.firstOrNull()

    fun groups(list: List<WorkoutAttempt>): List<Pair<String, List<WorkoutAttempt>>> =
        list.groupBy { it.version }.toList()

    val comparesAcrossVersions: Boolean
        get() {
            val other = target ?: return false
            // An empty version is treated as unknown, so it never counts as a cross-version
            // comparison.
            return !subject.version.isEmpty() &&
                !other.version.isEmpty() &&
                subject.version != other.version
        }

    /**
     * Positive when the subject's smartAvgWatt is higher; null if either side lacks one.
     */
    val headlineDelta: Int?
        get() {
            val mine = subject.smartAvgWatt ?: return null
            val theirs = target?.smartAvgWatt ?: return null
            return mine - theirs
        }

    /**
     * Yields one entry per rep up to the longer list: null where either side lacks the rep or has
     * a non-positive watt, otherwise true when the subject is at least equal, so ties count for
     * the subject.
     */
    fun verdict(against: WorkoutAttempt): List<Boolean?> {
        val mine = subject.repWatts ?: emptyList()
        val theirs = against.repWatts ?: emptyList()
        return (0 until maxOf(mine.size, theirs.size)).map { i ->
            if (i < mine.size && i < theirs.size && mine[i] > 0 && theirs[i] > 0) mine[i] >= theirs[i] else null
        }
    }

    fun repVerdict(against: WorkoutAttempt): String? {
        // Dropping nulls shifts positions, so indices below refer to comparable reps only.
        val v = verdict(against).filterNotNull()
        if (v.isEmpty()) return null
        val ahead = v.count { it }
        var s = "$ahead of ${v.size} reps faster"
        val lastWin = v.lastIndexOf(true)
        // For example, [true, true, false, false] gives "2 of 4 reps faster, faded from rep 3"; it
        // needs at least one win followed by a loss.
        if (lastWin >= 0 && lastWin + 1 < v.size && ahead > 0 && ahead < v.size) {
            s += ", faded from rep ${lastWin + 2}"
        }
        return s
    }

    fun isBest(candidate: WorkoutAttempt): Boolean {
        // Only the first isPb attempt of the candidate's ergType, in list order, counts as best.
        val best = attempts.firstOrNull { it.isPb && it.ergType == candidate.ergType }
        return best?.sessionId == candidate.sessionId
    }

    fun isNamedByDate(candidate: WorkoutAttempt): Boolean =
        !isBest(candidate) && candidate.sessionId != attempt.sessionId

    fun sideName(candidate: WorkoutAttempt): String =
        if (isBest(candidate)) "Best"
        else if (candidate.sessionId == attempt.sessionId) "This"
        else shortDate(candidate)

    /**
     * Keeps the first two space-separated words of the date text.
     */
    fun columnName(candidate: WorkoutAttempt): String =
        if (isNamedByDate(candidate)) dateText(candidate).split(" ").take(2).joinToString(" ") else sideName(candidate)

    fun legendName(candidate: WorkoutAttempt): String =
        if (isNamedByDate(candidate)) shortDate(candidate) else sideName(candidate).lowercase()

    /**
     * A three-word date whose last word equals the current year, in the candidate's timezone,
     * loses that year.
     */
    fun shortDate(candidate: WorkoutAttempt): String {
        val d = dateText(candidate)
        val y = SessionTime.date(now, candidate.timezone).split(" ").last()
        val p = d.split(" ")
        return if (p.size == 3 && p.last() == y) p.dropLast(1).joinToString(" ") else d
    }

    fun dateText(candidate: WorkoutAttempt): String {
        return attemptDate(candidate)
    }

    fun score(candidate: WorkoutAttempt): String =
        candidate.smartAvgWatt?.let { PowerDisplay.string(it) } ?: "—"

    fun subtitle(candidate: WorkoutAttempt): String {
        val parts = mutableListOf<String>()
        if (candidate.version.isNotEmpty()) parts.add("workout ${candidate.version}")
        candidate.completion?.let { parts.add("${CompletionDisplay.string(it)} effort") }
        return parts.joinToString(" · ")
    }

    fun targetSubtitle(candidate: WorkoutAttempt): String {
        if (!isBest(candidate)) return subtitle(candidate)
        // The count includes the subject and every other scored attempt.
        val n = attempts.count { it.smartAvgWatt != null }
        return "your best of $n attempt${if (n == 1) "" else "s"}"
    }

    val isDistanceWorkout: Boolean get() = subject.metric == "distance"

    /**
     * Gives "count × amount" only when every rep matches the first. Distance is compared in whole
     * metres by truncation, and time by seconds rounded half away from zero. For example, four 500
     * m reps give 4 × the display of 500.
     */
    val pieceShape: String?
        get() {
            val pieces = subject.repAmounts ?: emptyList()
            val first: RepAmount = pieces.firstOrNull() ?: return null
            if (!(first.m > 0.0) && !(first.s > 0.0)) return null
            val same = pieces.all {
                if (isDistanceWorkout) it.m.toInt() == first.m.toInt()
                else Rounding.halfAwayFromZeroToInt(it.s) == Rounding.halfAwayFromZeroToInt(first.s)
            }
            if (!same) return null
            val one = if (isDistanceWorkout) DistanceDisplay.string(first.m.toInt()) else LiveFormat.hms(first.s)
            return "${pieces.size} × $one"
        }

    /**
     * The text after the multiplication sign, trimmed.
     */
    val repAmount: String?
        get() = pieceShape?.split("×")?.lastOrNull()?.trim()
}
