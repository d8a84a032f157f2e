package app.zenmerex.android.ui.builder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import com.composables.icons.lucide.Book
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.ScanText

// Top-level helpers of the builder screen: the import banner and the import
// summary text.

@Composable
private fun ImportBanner(
    draft: WorkoutTemplate,
    source: ImportSource,
    notes: List<String>,
    unreadableTargets: Int
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.Palette.warning.copy(alpha = AppTheme.Control.noticeWash))
            .padding(
                horizontal = AppTheme.Spacing.md,
                vertical = AppTheme.Spacing.sm
            ),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.Top
        ) {
            // Any source other than Logbook gets the screenshot icon and title.
            AppIcon(
                if (source == ImportSource.Logbook) Lucide.Book else Lucide.ScanText,
                null,
                color = AppTheme.Palette.warning,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
            )
            AppText(
                text = if (source == ImportSource.Logbook) "Built from your Logbook — please review"
                       else "Imported from a screenshot — please review",
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.warning
            )
        }
        AppText(
            text = importSummary(draft, source, unreadableTargets),
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary
        )
        // Each note becomes its own bulleted caption line; an empty list adds nothing.
        notes.forEach { note ->
            AppText(
                text = "• $note",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary
            )
        }
    }
}

fun importSummary(
    draft: WorkoutTemplate,
    source: ImportSource,
    unreadableTargets: Int
): String {
    // Logbook imports return fixed text without looking at draft or unreadableTargets.
    if (source == ImportSource.Logbook) {
        return "Intervals and rests are what the erg recorded. Targets are " +
            "proposed from what you rowed, not read from Concept2 — the " +
            "Logbook stores none."
    }
    // Only Work intervals are counted, rests excluded; for example work = 1 gives "1 work step was
    // read.", and 3 gives "3 work steps were read."
    val work = draft.flattenedIntervals().count { it.kind == IntervalKind.Work }
    val read = "$work work ${if (work == 1) "step was" else "steps were"} read."
    // Unreadable targets take precedence, so the missing-target count below is reported only when
    // this is zero; a draft with both shows only this message.
    if (unreadableTargets > 0) {
        // Verbs agree with the count, so 2 gives "2 have a target the app could not make out; they
        // are grey below and on the bar."
        val noun = if (unreadableTargets == 1) "has" else "have"
        val pitch = if (unreadableTargets == 1) "it is" else "they are"
        return "$read $unreadableTargets $noun a target the app could not " +
            "make out; $pitch grey below and on the bar."
    }
    // work steps written with no target are reported as grey, like unreadable ones
    val missing = draft.flattenedIntervals().count {
        it.kind == IntervalKind.Work && it.target == null
    }
    if (missing > 0) {
        val noun = if (missing == 1) "was" else "were"
        val pitch = if (missing == 1) "is" else "are"
        return "$read $missing $noun written with no target, and $pitch grey " +
            "below and on the bar — check the numbers match the screenshot."
    }
    // Reached only when no target was unreadable or missing.
    return "$read Every one of them has a target — check the numbers match " +
        "the screenshot."
}
