package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutEditMode
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/**
 * Zero or any negative count reads "No efforts".
 */
fun effortsLabel(n: Int): String = when {
    n < 1 -> "No efforts"
    n == 1 -> "1 effort"
    else -> "$n efforts"
}

fun manageOverview(w: ClubWorkoutItem): ClubOverview {
    // Only series the workout still actively belongs to are listed.
    val names = (w.series ?: emptyList()).filter { !it.archived }.map { it.seriesName }
    val overview = ClubOverview(
        series = ClubOverview.Fact(
            if (names.isEmpty()) "In no series" else "In " + names.joinToString(" \u00b7 "),
            if (names.isEmpty()) ClubOverview.Tone.Muted else ClubOverview.Tone.Current,
        ),
        efforts = w.effortCount?.let { effortsLabel(it) },
        grandPrix = w.grandPrixLine,
    )
    // A hidden workout overrides the series line and is dimmed, whatever series it belongs to.
    return if (!w.hidden) {
        overview
    } else {
        overview.copy(
            series = ClubOverview.Fact("Hidden \u2014 shown nowhere", ClubOverview.Tone.Muted),
            dimmed = true,
        )
    }
}

@Composable
fun rememberClubWorkoutEditor(
    clubId: UUID,
    workoutId: UUID,
    client: SyncClient?,
    runner: AdminRunner,
    onSaved: (ClubWorkoutItem) -> Unit,
): ClubWorkoutEditor {
    // The editor outlives recompositions, so it reads onSaved through this state and always calls
    // the newest callback without being rebuilt.
    val latest by rememberUpdatedState(onSaved)
    return remember(clubId, workoutId, client, runner) {
        ClubWorkoutEditor(clubId, workoutId, client, runner) { latest(it) }
    }
}

@Composable
fun ClubWorkoutEditorTakes(
    editor: ClubWorkoutEditor,
    edited: WorkoutTemplate?,
    onHandled: () -> Unit,
) {
    LaunchedEffect(edited) {
        // A null template means there is nothing to save; onHandled is reported before save
        // starts.
        val template = edited ?: return@LaunchedEffect
        onHandled()
        editor.save(template)
    }
}

@Composable
fun ClubWorkoutEditorQuestion(editor: ClubWorkoutEditor) {
    // The dialog shows only while pending is set, and dismissing clears it.
    editor.pending?.let { (template, edit) ->
        ClubAlert(
            title = "Save ${template.title}?",
            body = decisionMessage(edit),
            confirmText = "Save it anyway",
            onDismiss = remember(editor) { { editor.pending = null } },
            onConfirm = remember(editor, template) { { editor.save(template, ClubWorkoutEditMode.Reset) } },
            secondaryText = "Save as a new workout",
            onSecondary = remember(editor, template) { { editor.save(template, ClubWorkoutEditMode.New) } },
        )
    }
}
