package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import java.time.LocalDate

// A custom single-line text field that shows a "Name" placeholder while empty.
@Composable
private fun NameField(name: String, onName: (String) -> Unit) {
    // The semantics label keeps the field named for accessibility once typed text replaces the
    // visible placeholder.
    BasicTextField(
        value = name,
        onValueChange = onName,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { contentDescription = "Name" },
        textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        singleLine = true,
        cursorBrush = SolidColor(AppTheme.Palette.accent),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                if (name.isEmpty()) {
                    AppText("Name", style = AppTheme.Typography.body, color = AppTheme.Palette.labelTertiary)
                }
                // Drawn after the placeholder so the typed text and cursor sit above it in the
                // Box. Both are start-aligned, so the placeholder fills the spot where text will
                // appear.
                inner()
            }
        },
    )
}

/**
 * How a series runs: when the first one opens, how often a new one
 * starts, and how long each stays open. The open length is capped by
 * the cadence.
 */
@Composable
private fun RhythmRows(
    firstOpens: LocalDate,
    onFirstOpens: (LocalDate) -> Unit,
    cadence: Int?,
    onCadence: (Int?) -> Unit,
    openDays: Int?,
    onOpenDays: (Int?) -> Unit,
) {
    AdminDateRow(label = "First one opens", date = firstOpens, onDate = onFirstOpens)
    ClubMenuDivider()
    AdminDaysRow(
        label = "A new one every",
        value = cadence,
        onChange = onCadence,
    )
    ClubMenuDivider()
    // The cap and the hint are both read from the current cadence on each recomposition, so
    // editing the row above updates this row's limit. A null cadence passes null as the cap.
    AdminDaysRow(
        label = "Each open for",
        value = openDays,
        onChange = onOpenDays,
        maxDays = cadence,
        unsetHint = SeriesSchedule.openDaysReason(cadence),
    )
}

/** First-opens / last-closes windowing — dates only, no times. */
@Composable
private fun WindowRows(
    opens: LocalDate,
    onOpens: (LocalDate) -> Unit,
    closes: LocalDate,
    onCloses: (LocalDate) -> Unit,
) {
    AdminDateRow(label = "Opens", date = opens, onDate = onOpens, orLess = true)
    ClubMenuDivider()
    AdminDateRow(label = "Closes", date = closes, onDate = onCloses, orLess = true)
}
