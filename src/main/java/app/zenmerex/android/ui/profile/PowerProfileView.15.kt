package app.zenmerex.android.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.sync.SessionBests
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.PBBadge
import app.zenmerex.android.ui.shared.SectionBand

// The section that lists the new personal bests and opens the power profile on tap.
/** SessionNewBestsSection — "New bests" section for the summary card: one row per new
 * best. Each row shows the duration, the new value, a PBBadge, and a "was X" /
 * "first time this long" reference on the trailing edge.
 *
 * Beneath the list a "Power profile" link opens the power profile.
 *
 * Returns no content when [bests] is null or empty. */
@Composable
fun SessionNewBestsSection(
    bests: SessionBests?,
    display: MetricDisplay,
    /** Open the power profile for a rower type. The default does nothing. */
    onOpenProfile: (ErgType) -> Unit = { /* no-op */ },
) {
    // Null or empty bests draws nothing at all, not even the header or the Power profile link.
    if (bests == null || bests.bests.isEmpty()) return
    // One row per new best; a separator hairline follows each row.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionBand(headline = "New bests", count = bests.bests.size.toString())
        bests.bests.forEach { best ->
            // Baseline-aligned row, leading content first.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Each child opts into alignByBaseline, which overrides the row's Top alignment so
                // text of different sizes shares one baseline. The fixed 58.dp width keeps the
                // values in one column across rows.
                AppText(
                    PowerProfileFormat.duration(best.seconds),
                    modifier = Modifier.width(58.dp).alignByBaseline(),
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.textPrimary,
                )
                // Tabular figures ("tnum") give every digit the same width, so values line up from
                // row to row.
                AppText(
                    PowerProfileFormat.value(best.watts, display),
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"),
                    color = AppTheme.Palette.textPrimary,
                )
                PBBadge(modifier = Modifier.alignByBaseline())
                // Takes all leftover width, pushing the reference text to the trailing edge.
                Spacer(modifier = Modifier.weight(1f))
                // Copying into a local lets the null check smart-cast it. A null previous means no
                // earlier value at this duration, so the row shows "first time this long".
                val prior = best.previous
                AppText(
                    if (prior != null) "was ${PowerProfileFormat.value(prior, display)}" else "first time this long",
                    modifier = Modifier.alignByBaseline(),
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
            // Follows every row, including the last, so a hairline also separates the list from
            // the link.
            HairlineDivider(AppTheme.Palette.separator)
        }
        // Link to the power profile: primary text with a trailing chevron in the faint ink.
        val openProfile = remember(onOpenProfile, bests) {
            { onOpenProfile(bests.ergType) }
        }
        // The tap handler is remembered per onOpenProfile and bests, so it opens the profile for
        // this bests' ergType.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = openProfile)
                .padding(AppTheme.Spacing.md),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) pushes the chevron to the trailing edge.
            AppText(
                "Power profile",
                modifier = Modifier.weight(1f),
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.textPrimary,
            )
            NavigationChevron(tint = AppTheme.Palette.inkFaint)
        }
    }
}
