package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.Spinner

// Lays out a spinner beside a short message while a piece is being fetched or loaded.
@Composable
private fun LoadingRow(fetching: Boolean) = NoticeSlab {
    // Top alignment keeps the spinner level with the title when the caption wraps onto more lines.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        Spinner()
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
            // When fetching is false, both lines describe loading the two pieces rather than the
            // remote fetch.
            AppText(if (fetching) "Fetching the stroke detail from Concept2" else "Loading both pieces",
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
            // Keyed on the same flag as the title, so the pair never mixes states.
            AppText(if (fetching) "A piece rowed in another app keeps its strokes in your Logbook — fetched once and kept."
                    else "Both curves on one grid.",
                style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
        }
    }
}
