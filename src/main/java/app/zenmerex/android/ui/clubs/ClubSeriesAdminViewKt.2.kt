package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.ui.shared.AppTheme
import java.time.LocalDate

// The new-series sheet's choices: how the series opens, then the rhythm rows
// or the series' date rows for the chosen mode (nothing while none is chosen).
@Composable
private fun NewSeriesSheetChoices(
    modeDelegate: MutableState<ReleaseMode?>,
    firstOpensDelegate: MutableState<LocalDate>,
    cadenceDelegate: MutableState<Int>,
    openDaysDelegate: MutableState<Int>,
    opensDelegate: MutableState<LocalDate>,
    closesDelegate: MutableState<LocalDate>,
) {
    Column(modifier = Modifier.bleed(AppTheme.Spacing.md)) {
        ClubMenuSection("How it opens") {
            // These rows only ever set a mode, so once one is picked this sheet cannot return to
            // none.
            AdminChoiceRow(
                label = ReleaseMode.Sequence.label,
                isSelected = modeDelegate.value == ReleaseMode.Sequence,
                onClick = { modeDelegate.value = ReleaseMode.Sequence },
                subtitle = "A new workout opens on a rhythm",
            )
            ClubMenuDivider()
            AdminChoiceRow(
                label = ReleaseMode.Custom.label,
                isSelected = modeDelegate.value == ReleaseMode.Custom,
                onClick = { modeDelegate.value = ReleaseMode.Custom },
                subtitle = "Each workout its own dates, or the series'",
            )
        }
        // Reading the mode here ties the lower section to it, so tapping a row swaps which section
        // shows.
        when (modeDelegate.value) {
            ReleaseMode.Sequence ->
                ClubMenuSection("One at a time") {
                    RhythmRows(
                        firstOpensDelegate.value,
                        { firstOpensDelegate.value = it },
                        cadenceDelegate.value,
                        { cadenceDelegate.value = it },
                        openDaysDelegate.value,
                        { openDaysDelegate.value = it },
                    )
                }
            ReleaseMode.Custom ->
                ClubMenuSection("The series' dates", subtitle = "optional") {
                    // These dates use their own delegates, apart from the rhythm's first date, so
                    // switching modes keeps what each side held.
                    WindowRows(
                        opensDelegate.value,
                        { opensDelegate.value = it },
                        closesDelegate.value,
                        { closesDelegate.value = it },
                    )
                }
            // With no mode chosen, nothing shows below the choice rows.
            null -> {}
        }
    }
}
