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
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Lucide

// MARK: - Duplicate notice
//
// Non-blocking: saving makes a second workout whose history starts empty
// instead of adding to the existing one, so name the existing workout and
// how often it was rowed.

private val DUPLICATE_WASH: Float =
    app.zenmerex.android.ui.shared.AppTheme.Control.factWash

@Composable
private fun DuplicateNotice(existing: ExistingWorkoutNotice) {
    // One accent tints the wash, icon and both texts; the caption only lowers its alpha.
    val accent = app.zenmerex.android.ui.shared.AppTheme.Palette.accent
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(accent.copy(alpha = DUPLICATE_WASH))
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            AppIcon(Lucide.Copy, null, tint = accent,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
            // The title sits in curly quotes.
            AppText("You already have \u201c${existing.title}\u201d",
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = accent)
        }
        // existingDetail always ends with a period, so the appended sentence opens with a space to
        // read as a second sentence.
        AppText(
            existingDetail(existing) +
                " Saving makes a second workout — its history starts empty.",
            style = AppTheme.Typography.caption,
            color = accent.copy(alpha = AppTheme.Control.hierarchicalSecondary),
        )
    }
}

/**
 * Zero or negative attempts both read "Not rowed yet.", so a count never prints as "Rowed 0
 * times". Otherwise 1 gives "Rowed 1 time." and 3 with a lastRowed value gives "Rowed 3 times,
 * last on <lastRowed>."
 */
fun existingDetail(e: ExistingWorkoutNotice): String {
    if (e.attempts <= 0) return "Not rowed yet."
    val rowed = "Rowed ${e.attempts} time${if (e.attempts == 1) "" else "s"}"
    val last = e.lastRowed
    return if (last != null) "$rowed, last on $last." else "$rowed."
}

// MARK: - Workout preview graph
