package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme

// Small pieces of text shared by the club pages.

/** The footnote under a club workout's settings. */
const val AdminFootnote =
    "Only admins see these settings. Removing a workout takes it off the club page and out of every series; its results stay with the rowers."

/** A quiet line of text set inside a list, e.g. while its rows load. */
@Composable
fun InsetText(text: String, modifier: Modifier = Modifier) {
    AppText(
        text,
        modifier = modifier,
        style = AppTheme.Typography.subheadline,
        color = AppTheme.Palette.textSecondary,
    )
}

/** Says that a workout in no series and not on its own reaches no member. */
@Composable
fun NoSeriesLine() {
    AppText(
        text = "Hidden — members don't see it anywhere. Add it to a series or open it on its own to show it.",
        modifier = Modifier.clubMenuRow(),
        style = AppTheme.Typography.subheadline,
        color = AppTheme.Palette.inkMuted,
    )
}

/** A footnote below a menu page, lined up with the menu rows. */
@Composable
fun MenuFootnote(text: String) {
    AppText(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md)
            .padding(top = AppTheme.Spacing.sm, bottom = AppTheme.Spacing.lg),
        style = AppTheme.Typography.footnote,
        color = AppTheme.Palette.textSecondary,
    )
}
