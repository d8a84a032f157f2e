/*
 * Renders a scrollable sheet where the user picks which past logbook results of a workout to
 * import. The caller owns the selection and the loading and working flags; the defaults treat a
 * null preview as loading and seed the selection with seedPicked. The picked set feeds the band
 * caption from bandDetail, the PastResultsList (which reports changes through onPickedChange) and
 * the action button's label and enabled state. A preview with an unavailable reason swaps the
 * import action for a Close button.
 */
package app.zenmerex.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.HistoryPreview
import app.zenmerex.android.ui.shared.PastResultsList
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appSectionBody

/**
 * Sheet for importing past Concept2 Logbook results for a workout.
 *
 * The view holds no state of its own: the pick set and the loading and working flags come from
 * the caller, which also handles [onImport] and [onClose].
 */
@Composable
fun ImportPastResultsSheet(
    template: WorkoutTemplate,
    preview: HistoryPreview?,
    modifier: Modifier = Modifier,
    isLoading: Boolean = preview == null,
    picked: Set<Int> = seedPicked(preview),
    onPickedChange: (Set<Int>) -> Unit = {},
    working: Boolean = false,
    onImport: () -> Unit = {},
    onClose: () -> Unit = {},
) {
    // All sections stack top to bottom in one column that scrolls as a whole, ending with a bottom
    // spacer.
    Column(
        modifier = modifier
            .fillMaxSize()
            .appGround()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: the workout name and how many logbook runs it has.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .appSectionBody(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                template.title,
                style = AppTheme.Typography.title3.copy(fontWeight = FontWeight.SemiBold),
            )
            // A null preview counts as zero runs, so the caption is hidden. For example, a count
            // of 1 reads "1 run" and a count of 3 reads "3 runs".
            val count = preview?.results?.size ?: 0
            if (count > 0) {
                AppText(
                    "$count run${if (count == 1) "" else "s"} in your Concept2 Logbook",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        }

        // Past results, with the picked count in the band.
        SectionBand(
            "Past results",
            detail = bandDetail(preview, isLoading, picked),
        )
        PastResultsList(
            preview = preview,
            isLoading = isLoading,
            picked = picked,
            onPickedChange = onPickedChange,
            modifier = Modifier.appSectionBody(),
        )

        // The lone button. An unavailable preview offers nothing but Close.
        if (preview?.unavailableReason != null) {
            // In this branch onImport is not wired to any control, so the only action left is
            // dismissing the sheet.
            AppButton(
                text = "Close",
                onClick = onClose,
                variant = ButtonVariant.Secondary,
                modifier = Modifier.appSectionBody(),
            )
        } else {
            // The label falls back to "Import" while there is no preview. The button stays
            // disabled while loading, while an import is working, or when nothing is picked.
            AppButton(
                text = preview?.actionTitle(picked) ?: "Import",
                onClick = onImport,
                variant = ButtonVariant.Primary,
                enabled = !isLoading && !working && picked.isNotEmpty(),
                modifier = Modifier.appSectionBody(),
            )
        }

        // Leaves room below the last button at the end of the scroll.
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }
}

/** New results are pre-selected; already imported ones stay opt-in. */
fun seedPicked(preview: HistoryPreview?): Set<Int> =
    preview?.newResults?.map { it.logbookId }?.toSet().orEmpty()

/**
 * Returns null, meaning no caption, when there is no preview, while loading, or when there are no
 * results. Otherwise it counts the picked set against new plus already imported results. For
 * example, 2 picked with 3 new and 1 imported gives "2 of 4".
 */
private fun bandDetail(preview: HistoryPreview?, isLoading: Boolean, picked: Set<Int>): String? {
    if (preview == null || isLoading || preview.results.isEmpty()) return null
    val selectable = preview.newResults.size + preview.importedResults.size
    // A preview whose results are neither new nor imported also gets no caption.
    return if (selectable > 0) "${picked.size} of $selectable" else null
}
