package app.zenmerex.android.ui.library

import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.sync.best

/**
 * The attempts list model: which attempt each row is compared against, and the status marks shown
 * beside each row.
 *
 * @param attempts the rows.
 * @param reading the attempt being read, if any. When set, it is the reference for every row of the
 *   same erg type and the reference column is always shown.
 * @param workoutErgType the workout's ergometer; rows done on another one are marked with its label.
 * @param writesVersions whether to show version marks; when null, they are shown unless all attempts
 *   share a single version.
 */
internal class AttemptsTable(
    val attempts: List<WorkoutAttempt>,
    val reading: WorkoutAttempt?,
    val workoutErgType: ErgType?,
    writesVersions: Boolean? = null,
) {
    val hasReferenceColumn: Boolean
    private val showsVersions: Boolean

    init {
        // With a reading the column is always shown; otherwise only when best finds a reference
        // for at least one row.
        hasReferenceColumn = if (reading != null) true else attempts.any { attempts.best(it) != null }
        // A version shared by every row tells nothing when repeated on each one.
        showsVersions =
            if (writesVersions != null) writesVersions
            else loneVersion(attempts) == null
    }

    /**
     * Rows are matched to the reading by sessionId, not by object identity.
     */
    fun isReading(attempt: WorkoutAttempt): Boolean = reading?.sessionId == attempt.sessionId

    /** The attempt this row is compared against — the reading, when reading and on the same erg. */
    fun reference(attempt: WorkoutAttempt): WorkoutAttempt? =
        if (reading != null) reading?.takeIf { it.ergType == attempt.ergType }
        else attempts.best(attempt)

    fun isReference(attempt: WorkoutAttempt): Boolean =
        reference(attempt)?.sessionId == attempt.sessionId

    /** The status column's marks, in the order they are read; the boolean styles the PB alone. */
    fun marks(
        attempt: WorkoutAttempt,
    ): List<Pair<String, Boolean>> = buildList {
        // Marks are added in reading order: this session, PB, completion, other erg, version.
        if (isReading(attempt)) add("this session" to false)
        if (attempt.isPb) add("personal best" to true)
        // Attempts short of completion name how much was done.
        attempt.completion?.takeIf { it < 0.995 }?.let { add("${CompletionDisplay.string(it)} done" to false) }
        val erg = otherErg(attempt, workoutErgType)
        // An attempt on another ergometer is marked with that ergometer's label.
        erg?.let { add(it.label to false) }
        // The version is shown, except on an other-erg row whose structure is current.
        if (showsVersions && attempt.version.isNotEmpty() && (erg == null || attempt.structureIsCurrent != true)) {
            add(attempt.version to false)
        }
    }

    /**
     * E.g. versions ["v2","v2"] give "v2"; ["v2","v3"], all-empty or no attempts give null, so
     * versions are shown.
     */
    companion object {
        /** The single non-empty version shared by all attempts, or null. */
        fun loneVersion(attempts: List<WorkoutAttempt>): String? =
            attempts.map { it.version }.toSet().singleOrNull()?.takeIf { it.isNotEmpty() }
    }
}
