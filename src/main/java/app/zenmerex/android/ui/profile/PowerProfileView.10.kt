package app.zenmerex.android.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerProfileFormat
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.sync.PowerProfile
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.SectionBand

// The 5 km section: the suggested time, where it comes from, and a button that
// stores it as the user's benchmark when it differs from the current one.
@Composable
private fun FiveKSection(
    five: PowerProfile.FiveK,
    erg: ErgType,
    current: Int?,
    onUse: (Int) -> Unit,
) {
    // Rounded once to whole seconds so the equality check, the button label and the stored value
    // all use the same number; 1234.5 becomes 1235.
    val suggested = Rounding.halfAwayFromZeroToInt(five.seconds)

    SectionBand("Your 5 km", "from your bests")
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        modifier = Modifier.padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            // Tabular figures keep digit widths fixed, and baseline alignment lines up the two
            // text sizes.
            AppText(
                PowerProfileFormat.clock(suggested),
                style = AppTheme.Typography.title2.copy(
                    fontWeight = FontWeight.Bold,
                    fontFeatureSettings = "tnum",
                ),
                color = AppTheme.Palette.textPrimary,
                modifier = Modifier.alignByBaseline(),
            )
            // A 5 km piece is ten 500 m splits, so the pace is the total divided by 10: 1235 s
            // gives 123.5 s per 500 m.
            AppText(
                "${PaceMath.formatTenths(suggested / 10.0)} /500 m",
                style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
                modifier = Modifier.alignByBaseline(),
            )
        }
        AppText(
            "From ${PowerProfileFormat.clock(five.fromSeconds)} over ${five.fromDistanceM} m \u00b7 ${fiveKSource(five.source)}",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
        // A null benchmark never equals the suggestion, so it falls to the offer branch.
        if (current == suggested) {
            AppText(
                "This is your benchmark.",
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.textSecondary,
            )
        } else {
            AppText(
                if (current != null) {
                    "Your benchmark says ${PowerProfileFormat.clock(current)}."
                } else {
                    "You have no 5 km benchmark on the ${erg.label} yet."
                },
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.textSecondary,
            )
            AppButton(
                title = "Use ${PowerProfileFormat.clock(suggested)} as my benchmark",
                onClick = remember(onUse, suggested) { { onUse(suggested) } },
                size = ButtonSize.Small,
                modifier = Modifier.padding(top = AppTheme.Spacing.xs),
            )
        }
    }
}
