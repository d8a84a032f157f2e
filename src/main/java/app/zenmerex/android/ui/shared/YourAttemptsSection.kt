/*
 * Renders a titled section listing the user's attempts at a workout, with a body chosen from an
 * AttemptsState: placeholder rows while loading, a compact warning on failure, or the attempts
 * once loaded. A loaded but empty list shows an explanatory empty state instead of rows.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.library.AttemptRowView

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.PersonStanding
import com.composables.icons.lucide.TriangleAlert

/**
 * The caller's modifier goes only on the outer column; the inner body builds its own from a fresh
 * Modifier, so caller sizing isn't applied twice.
 */
@Composable
fun YourAttemptsSection(
    state: AttemptsState,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The band sits outside the body column, so it is drawn in every state.
        SectionBand(title = "Your attempts")
        Column(
            modifier = Modifier.fillMaxWidth().appSectionBody(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            when (state) {
                AttemptsState.Loading -> LoadingRows()
                AttemptsState.Failed -> EmptyStateView(
                    icon = Lucide.TriangleAlert,
                    title = "Couldn't load your attempts.",
                    compact = true,
                    modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.xs),
                )
                is AttemptsState.Loaded -> {
                    // Loaded with zero attempts differs from Failed: the user sees a neutral hint,
                    // not a warning.
                    if (state.attempts.isEmpty()) {
                        EmptyStateView(
                            icon = Lucide.PersonStanding,
                            title = "Nothing yet.",
                            message = "What you row at this workout shows up here, with your best for the current version marked.",
                            compact = true,
                            modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.xs),
                        )
                    } else {
                        // Each attempt gets one row, in the list's own order; nothing here sorts
                        // or filters.
                        state.attempts.forEach { attempt ->
                            AttemptRowView(attempt = attempt)
                        }
                    }
                }
            }
        }
    }
}
