package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.time.Instant
import java.util.UUID

/**
 * The content gets the modifier supplied by ClubSheet; dismissing the sheet and dismissing from
 * the content both call the same onDismiss.
 */
@Composable
fun AddWorkoutSheet(
    clubId: UUID,
    series: SeriesSummary,
    workouts: List<ClubWorkoutItem>,
    clubName: String,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    clubColour: String? = null,
    client: SyncClient? = null,
    timeZone: String? = null,
    now: Instant = Instant.now(),
    onCreate: (() -> Unit)? = null,
    /** The coach's own templates; none by default. */
    myTemplates: suspend () -> List<WorkoutTemplate> = { emptyList() },
) = ClubSheet(onDismiss) { sheetModifier ->
    AddWorkoutSheetContent(clubId, series, workouts, clubName, onDismiss, onDone, clubColour, client, timeZone, now, modifier = sheetModifier, onCreate = onCreate, myTemplates = myTemplates)
}

/** The single erg type shared by all workouts (missing types count as rower), or rower if they differ. */
fun draftErg(workouts: List<ClubWorkoutItem>): ErgType {
    // A null type and Rower count as the same type, so [null, Rower] gives Rower, while [Bike,
    // null] gives {Bike, Rower} and falls back to Rower.
    val ergs = workouts.map { it.ergType ?: ErgType.Rower }.toSet()
    // An empty list gives an empty set, so it also yields Rower.
    return ergs.singleOrNull() ?: ErgType.Rower
}
