package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppMenuChip
import app.zenmerex.android.ui.shared.AppTheme

// Lays out the workout facts chip and the erg type menu, either stacked in a column or side by side in a row.
@Composable
private fun ChipRow(draft: WorkoutTemplate, pb5kSeconds: Int?, stacked: Boolean, onDraftChange: (WorkoutTemplate) -> Unit) {
    // Built once so both layouts place the same menu.
    val menu: @Composable () -> Unit = {
        Box(releasesKeyboard(Modifier)) {
            // Picking a type also resets ergLabel to that type's label, because the chip shows
            // draft.ergLabel rather than the type itself.
            AppMenuChip(ErgType.entries, { it.label }, draft.ergType, { onDraftChange(draft.copy(ergType = it, ergLabel = it.label)) }, label = "Erg", selectedLabel = draft.ergLabel)
        }
    }
    if (stacked) {
        Column(Modifier.fillMaxWidth()) { FactChip(builderFacts(draft, pb5kSeconds), stacked); menu() }
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the facts chip fill whatever width is left, so the menu keeps its
            // own size at the end of the row.
            Box(Modifier.weight(1f)) { FactChip(builderFacts(draft, pb5kSeconds), stacked) }
            Spacer(Modifier.width(AppTheme.Spacing.xs))
            menu()
        }
    }
}
