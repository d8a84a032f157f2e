package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.KeyboardCapitalization
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import java.util.UUID

/**
 * Edit a series' name and optional description. Save stays disabled until either differs from the
 * stored series; [onSaved] gets the series the server returns. [embedded] draws the sheet's body
 * without its own window.
 */
@Composable
fun SeriesDetailsSheet(
    clubId: UUID,
    series: SeriesSummary,
    client: SyncClient?,
    onDismiss: () -> Unit,
    onSaved: suspend (SeriesSummary) -> Unit = {},
    embedded: Boolean = false,
) {
    // Seeded once, so a later series argument does not reset what the admin has typed.
    val name = remember { mutableStateOf(series.name) }
    val description = remember { mutableStateOf(series.description ?: "") }
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val trimmed = name.value.trim()
    // Both are compared trimmed, as they are sent trimmed.
    val changed = trimmed != series.name || description.value.trim() != (series.description ?: "").trim()
    seriesDetailsSheetContent(
        embedded, trimmed, changed, onDismiss, client, scope, clubId, series, onSaved, failure, busy, description,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            SheetTextField(
                name.value, { name.value = it },
                prompt = "Name", label = "Series name",
                singleLine = true,
                capitalization = KeyboardCapitalization.Words,
            )
            SheetTextField(
                description.value, { description.value = it },
                prompt = "Description (optional)",
                label = "Series description",
                singleLine = false,
            )
        }
    }
}
