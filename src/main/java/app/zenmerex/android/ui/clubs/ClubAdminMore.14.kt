package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.KeyboardCapitalization
import app.zenmerex.android.ui.shared.AppTheme
import kotlinx.coroutines.launch

/**
 * Returns a copy of the series with the edited name and description applied;
 * an empty description is stored as null.
 */
private fun app.zenmerex.android.sync.SeriesSummary.applying(name: String, description: String): app.zenmerex.android.sync.SeriesSummary =
    copy(name = name, description = description.ifEmpty { null }, updatedAt = java.time.Instant.now())

/**
 * Edit a series' name and optional description. Save stays disabled
 * until either field differs from the stored series.
 */
@Composable
fun SeriesDetailsSheet(
    clubId: java.util.UUID,
    series: app.zenmerex.android.sync.SeriesSummary,
    client: app.zenmerex.android.sync.SyncClient?,
    onDismiss: () -> Unit,
    onSaved: suspend (app.zenmerex.android.sync.SeriesSummary) -> Unit = {},
    embedded: Boolean = false,
) {
    // Seeded only once, because remember has no key, so a later series argument does not reset
    // what the user has typed.
    val nameState = remember { mutableStateOf(series.name) }
    val descState = remember { mutableStateOf(series.description ?: "") }
    val busySave = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val trimmed = nameState.value.trim()
    // The name is compared after trimming, so adding only surrounding spaces leaves Save disabled.
    // The description is compared as typed, so whitespace-only edits count as changes.
    val changed = trimmed != series.name || descState.value != (series.description ?: "")
    val sheet: @Composable (@Composable () -> Unit) -> Unit = { body ->
        val canSave = trimmed.isNotEmpty() && changed
        val save: () -> Unit = save@{
            // With no client, Save does nothing and the busy flag stays false.
            val syncClient = client ?: return@save
            // Set before launching so the shell shows saving at once. Clearing the error removes a
            // message left from an earlier attempt.
            busySave.value = true
            error.value = null
            scope.launch {
                runCatching {
                    // A blank description is sent as null. The returned series is then overlaid
                    // with the local edits before onSaved is called.
                    syncClient.updateSeries(
                        clubId = clubId,
                        seriesId = series.id,
                        name = trimmed,
                        description = descState.value.ifBlank { null },
                    )
                }.fold(
                    onSuccess = { updated ->
                        val merged = updated.applying(trimmed, descState.value)
                        onSaved(merged)
                        busySave.value = false
                    },
                    onFailure = { t ->
                        error.value = t.message ?: "Couldn't save."
                        busySave.value = false
                    },
                )
            }
        }
        EditFormSheetShell(
            embedded = embedded,
            title = "Series",
            canSave = canSave,
            isSaving = busySave.value,
            errorMessage = error.value,
            onCancel = onDismiss,
            onSave = save,
        ) {
            body()
        }
    }
    sheet {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            SheetTextField(
                nameState.value, { nameState.value = it },
                prompt = "Name", label = "Series name",
                singleLine = true,
                capitalization = KeyboardCapitalization.Words,
            )
            SheetTextField(
                descState.value, { descState.value = it },
                prompt = "Description (optional)",
                label = "Series description",
                singleLine = false,
            )
        }
    }
}
