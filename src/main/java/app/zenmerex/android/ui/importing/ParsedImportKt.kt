@file:JvmName("ParsedImportKt")

package app.zenmerex.android.ui.importing

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ErgZoneImport
import app.zenmerex.android.sync.SyncError
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

/** Build a local template from a parsed program, using [fallbackErg] when it names no erg. */
fun ErgZoneImport.workoutTemplate(fallbackErg: ErgType, now: Instant = Instant.now()): WorkoutTemplate =
    WorkoutTemplate(
        id = UUID.randomUUID(),
        title = template.title,
        blocks = template.blocks,
        createdAt = now,
        updatedAt = now,
        restMode = template.restMode,
        ergType = template.ergType ?: fallbackErg,
    )

/**
 * Parse a set of selected photos with [importErgZone] and shape the outcome.
 * Null entries in [images] count as unreadable photos.
 */
suspend fun readPhotoImport(
    images: List<ByteArray?>,
    signedIn: Boolean,
    fallbackErg: ErgType,
    importErgZone: suspend (List<ByteArray>) -> ErgZoneImport,
): PhotoImportOutcome {
    val readable = images.filterNotNull()
    // Checked before sign-in, so an all-null or empty selection always reports unreadable images.
    if (readable.isEmpty()) return PhotoImportOutcome.Failed("Couldn't read the selected images.")
    if (!signedIn) {
        // Reading screenshots needs the server; sign in to import.
        return PhotoImportOutcome.Failed("Sign in to import a workout — the screenshots are read on the server.")
    }
    // For example, 5 images with 2 nulls sends 3 to the server and notes 2 of 5 unreadable.
    val unreadable = images.size - readable.size
    return try {
        val parsed = importErgZone(readable)
        val notes = buildList {
            // This note comes first, ahead of the server's review flags.
            if (unreadable > 0) add(ImportDoorText.photosPartlyUnreadable(unreadable, images.size))
            addAll(parsed.review.flags)
        }
        PhotoImportOutcome.Parsed(
            ParsedImport(
                template = parsed.workoutTemplate(fallbackErg),
                notes = notes,
                unreadableTargets = parsed.review.unreadableTargets ?: 0,
                results = parsed.results,
            )
        )
    } catch (e: Exception) {
        // Rethrow cancellation so the calling coroutine stops instead of reporting a failed
        // import.
        if (e is CancellationException) throw e
        // Only a SyncError's server detail or message is shown; any other exception gets the
        // generic hint.
        val detail = (e as? SyncError)?.serverDetail
            ?: (e as? SyncError)?.message
            ?: "Import failed — make sure these are ErgZone screenshots."
        PhotoImportOutcome.Failed(detail)
    }
}
