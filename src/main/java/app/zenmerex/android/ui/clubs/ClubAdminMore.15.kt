package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.ui.shared.AskAndActSheet
import app.zenmerex.android.ui.shared.AskAndActSheetBody
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Does nothing, and shows no error, unless a client exists, the name is non-empty, something
 * changed and no save is running.
 */
private fun saveSeriesDetails(client: SyncClient?, trimmed: String, changed: Boolean, scope: CoroutineScope, busy: MutableState<Boolean>, failure: MutableState<String?>, clubId: UUID, series: SeriesSummary, onSaved: (suspend (SeriesSummary) -> Unit), onDismiss: () -> Unit, description: MutableState<String>) {
    // Validate: the client exists and not busy and name is not empty and details are changed
    if (client == null || trimmed.isEmpty() || !changed || isSeriesDetailsBusy(busy)) {
        return
    }
    // Busy is set before launching so a second tap is rejected by the guard while this save runs.
    setSeriesDetailsBusy(busy, true)
    setSeriesDetailsFailure(failure, null)
    scope.launch {
        try {
            val saved = client.updateSeriesDetails(
                clubId,
                series.id,
                trimmed,
                seriesDetailsDescription(description).trim()
            )
            // Dismisses only after onSaved returns; if either throws, the error is shown and the
            // sheet stays open.
            onSaved(saved)
            onDismiss()
        } catch (e: CancellationException) {
            // Rethrown so a cancelled scope is not reported as a save failure.
            throw e
        } catch (error: Throwable) {
            // A `SyncError` may carry the server's `serverDetail` about the cause
            setSeriesDetailsFailure(
                failure,
                (error as? SyncError)?.serverDetail ?: "Couldn’t save it."
            )
        } finally {
            // Cleared on success, failure and cancellation alike.
            setSeriesDetailsBusy(busy, false)
        }
    }
}

@Composable
private fun seriesDetailsSheetContent(
    embedded: Boolean,
    trimmed: String,
    changed: Boolean,
    onDismiss: () -> Unit,
    client: SyncClient?,
    scope: CoroutineScope,
    clubId: UUID,
    series: SeriesSummary,
    onSaved: (suspend (SeriesSummary) -> Unit),
    failure: MutableState<String?>,
    busy: MutableState<Boolean>,
    description: MutableState<String>,
    field: @Composable () -> Unit,
) {
    // Declared before the local `description` below, so it passes the MutableState parameter, not
    // the text.
    val commitAction: () -> Unit = {
        saveSeriesDetails(client, trimmed, changed, scope, busy, failure, clubId, series, onSaved, onDismiss, description)
    }
    val title = "Series details"
    val description = "Members see the name on the club page and the description on the series page."
    val errorMessage = seriesDetailsFailure(failure)
    val fieldId = null
    val commitLabel = "Save"
    val commitIcon = Lucide.Check
    // Same checks as the save guard; the busy case is passed separately as isCommitting.
    val commitDisabled = trimmed.isEmpty() || !changed
    val isCommitting = isSeriesDetailsBusy(busy)
    val cancelLabel = "Cancel"
    if (embedded) {
        // Arguments are positional here, so their order must match AskAndActSheetBody's
        // parameters.
        AskAndActSheetBody(
            title,
            description,
            errorMessage,
            fieldId,
            commitLabel,
            commitIcon,
            commitDisabled,
            isCommitting,
            cancelLabel,
            onCancel = onDismiss,
            onCommit = commitAction,
            field = field
        )
    } else {
        AskAndActSheet(
            title = title,
            description = description,
            errorMessage = errorMessage,
            fieldId = fieldId,
            commitLabel = commitLabel,
            commitIcon = commitIcon,
            commitDisabled = commitDisabled,
            isCommitting = isCommitting,
            cancelLabel = cancelLabel,
            destructive = true,
            onCommit = commitAction,
            onCancel = onDismiss,
            field = field
        )
    }
}
