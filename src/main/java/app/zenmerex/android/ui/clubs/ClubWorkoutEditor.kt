package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutEdit
import app.zenmerex.android.sync.ClubWorkoutEditMode
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/**
 * Saves edits to a club workout, holding back an edit the server says needs a
 * decision until one is made.
 */
@Stable
class ClubWorkoutEditor(
    private val clubId: UUID,
    private val workoutId: UUID,
    private val client: SyncClient?,
    private val runner: AdminRunner,
    private val onSaved: (ClubWorkoutItem?) -> Unit,
) {
    /** The draft and the server's answer while an edit waits for a decision. */
    var pending by mutableStateOf<Pair<WorkoutTemplate, ClubWorkoutEdit>?>(null)

    /**
     * Save the draft, optionally with the [mode] chosen for an edit that needs a
     * decision.
     */
    fun save(draft: WorkoutTemplate, mode: ClubWorkoutEditMode? = null) {
        // Cleared first, so the prompt for an earlier edit is dropped when the draft is resent
        // with a chosen mode.
        pending = null
        // With no client nothing is saved and onSaved is never called.
        val client = client ?: return
        runner.run({
            // mode is null on a first attempt; a needsDecision answer keeps the draft so save can
            // resend it with a mode.
            val result = client.editClubWorkout(clubId, workoutId, draft, mode)
            // A copied workout is not the one being edited, so nothing is handed back.
            if (result.needsDecision) pending = draft to result
            else onSaved(if (result.outcome != "copied") result.workout else null)
        })
    }
}
