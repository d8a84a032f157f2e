package app.zenmerex.android.ui.importing

import app.zenmerex.android.domain.BenchmarkWorkouts
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ErgZoneImport
import app.zenmerex.android.sync.LogbookGroup
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Assembly for the grouped Concept2 import flow: the template build, the benchmark branch
 * and the ordered persistence.
 */
object LogbookGroupImport {

    private val WALL_CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * The template a grouped pull creates, with a fresh id and `now` as both its creation
     * and update time. Falls back to the rower when the group's erg type is unknown.
     */
    fun template(group: LogbookGroup, now: Instant = Instant.now()): WorkoutTemplate =
        WorkoutTemplate(
            id = UUID.randomUUID(),
            title = group.name,
            blocks = group.plan.blocks,
            createdAt = now,
            updatedAt = now,
            ergType = ErgType.fromRaw(group.ergType) ?: ErgType.Rower,
        )

    /** The benchmark id for `title` on `erg`, via the shared id provider. */
    fun builtInID(title: String?, erg: String): UUID? = BenchmarkWorkouts.builtInID(title, erg)

    /**
     * Persists a grouped import and returns an error message, or null on success.
     *
     * A benchmark destination gets the claimed runs as Erg History entries bound to their
     * logbook ids. Otherwise a new workout is saved first and pushed best effort, and then
     * the group is imported onto the chosen workout.
     */
    suspend fun save(
        group: LogbookGroup,
        siblings: List<LogbookGroup>,
        context: LogbookImportContext,
        merging: Set<String>,
        edited: WorkoutTemplate,
        actions: LogbookImportActions,
    ): String? {
        val destination = context.destination

        // A benchmark destination returns inside this branch and never reaches importLogbookGroup.
        if (destination is LogbookImportContext.Destination.Existing &&
            destination.id != null &&
            BenchmarkWorkouts.isBenchmark(destination.id)
        ) {
            val claimedIds = context.claimed.map { it.logbookID }
            return try {
                actions.importHistory(
                    destination.id,
                    historyEntries(
                        claimed = claimedIds.toSet(),
                        runs = (listOf(group) + siblings).flatMap { it.runs },
                    ),
                    claimedIds.sorted(),
                )
                null
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine is not reported as an
                // import error.
                throw ce
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                importFailure(destination.title)
            }
        }

        // Null when an existing destination has no id.
        val workoutId: UUID? = when (destination) {
            is LogbookImportContext.Destination.Existing -> destination.id
            is LogbookImportContext.Destination.NewWorkout -> {
                // Only updatedAt is refreshed; the id and createdAt stay as edited, so the id
                // returned below matches the saved template.
                val saved = edited.copy(updatedAt = Instant.now())
                try {
                    actions.saveTemplate(saved)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                    // Returning here means nothing is imported when the workout itself could not
                    // be saved.
                    return "Couldn't save the workout: " + (e.message ?: e.javaClass.simpleName)
                }
                // Best effort: a failed push leaves the local save in place.
                runCatching { actions.pushTemplateNow(saved) }
                saved.id
            }
        }

        return try {
            actions.importLogbookGroup(
                group.key,
                merging.toList(),
                if (destination.isNew) edited.title else destination.title,
                edited.blocks,
                edited.ergType.raw,
                workoutId,
            )
            null
        } catch (ce: CancellationException) {
            throw ce
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            importFailure(if (destination.isNew) null else destination.title)
        }
    }

    fun importFailure(into: String?): String =
        if (into != null) "No sessions were imported into \"$into\". Try again from " +
            "Import from Concept2."
        else "The workout was saved, but its sessions could not be imported. Try again from " +
            "Import from Concept2."

    /**
     * The claimed runs as Erg History entries, each logbook id at most once, skipping runs
     * that have no usable entry.
     */
    fun historyEntries(
        claimed: Set<Int>,
        runs: List<LogbookGroup.Run>,
    ): List<ErgZoneImport.Result> {
        val kept = HashSet<Int>()
        return runs.mapNotNull { run ->
            if (run.logbookId !in claimed || !kept.add(run.logbookId)) return@mapNotNull null
            historyEntry(run.date, run.elapsedSeconds, run.distanceMeters)
        }
    }

    /** One claimed run as an Erg History entry, or null when it has nothing to show. */
    fun historyEntry(
        date: String,
        elapsedSeconds: Double,
        distanceMeters: Double,
    ): ErgZoneImport.Result? {
        // The date carries no zone; its wall clock is stored as UTC.
        val started = runCatching {
            // The pattern is exactly 19 characters long, so any suffix such as fractional seconds
            // or a zone is cut off before parsing. A string that still fails to parse yields null.
            LocalDateTime.parse(date.take(19), WALL_CLOCK)
        }.getOrNull() ?: return null
        // Rounds half away from zero, so 2.5 s becomes 3 s while 0.4 s becomes 0 and the run is
        // skipped below.
        val seconds = Rounding.halfAwayFromZeroToInt(elapsedSeconds)
        val meters = Rounding.halfAwayFromZeroToInt(distanceMeters)
        if (seconds <= 0 || meters <= 0) return null
        return ErgZoneImport.Result(started.toInstant(ZoneOffset.UTC), seconds, meters)
    }
}
