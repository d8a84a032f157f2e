package app.zenmerex.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.fixedLineBox
import app.zenmerex.android.ui.shared.fixedSp
import app.zenmerex.android.ui.shared.trimLineLeading
import java.util.Locale

/**
 * Single-line uppercase section label in the faint ink colour.
 */
@Composable
private fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    AppText(
        text.uppercase(Locale.ROOT),
        modifier = modifier,
        style = AppTheme.Typography.sectionLabel,
        color = AppTheme.Palette.inkFaint,
        maxLines = 1,
        softWrap = false,
        lineHeightScale = 0.8f,
    )
}

// Signed watt delta, green when not negative and red otherwise, with the rep verdict below it.
@Composable
private fun Headline(delta: Int, repVerdict: String?) {
    val signedDelta = signed(delta)
    // A delta of exactly zero counts as not negative and is shown in the go colour.
    val accent = if (delta >= 0) AppTheme.Palette.go else AppTheme.Palette.danger
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        Row {
            // Tabular figures keep every digit the same width, so the headline does not change
            // width when the delta changes but keeps its number of digits.
            AppText(
                signedDelta,
                modifier = Modifier.alignByBaseline(),
                style = TextStyle(
                    fontSize = AppTheme.Control.compareHeroValue.value.fixedSp(),
                    lineHeight = AppTheme.Control.compareHeroValue.value.fixedLineBox(),
                    lineHeightStyle = AppTheme.Typography.fixedLineBox,
                    fontWeight = FontWeight.SemiBold,
                    fontFeatureSettings = "tnum",
                    letterSpacing = (-2f).fixedSp(),
                ),
                color = accent,
                maxLines = 1,
                softWrap = false,
                lineHeightScale = 0.6f,
            )
            // The unit is set at 0.4 of the hero size (a hero value of 80 gives 32) and aligned by
            // baseline, so it sits on the number's baseline rather than centred beside it.
            AppText(
                " W",
                modifier = Modifier.alignByBaseline(),
                style = TextStyle(
                    fontSize = (AppTheme.Control.compareHeroValue.value * 0.4f).fixedSp(),
                    lineHeight = (AppTheme.Control.compareHeroValue.value * 0.4f).fixedLineBox(),
                    lineHeightStyle = AppTheme.Typography.fixedLineBox,
                    fontWeight = FontWeight.Medium,
                ),
                color = accent,
                maxLines = 1,
                softWrap = false,
            )
        }
        val subheadline = AppTheme.Typography.subheadline
        val inkMuted = AppTheme.Palette.inkMuted
        val inkFaint = AppTheme.Palette.inkFaint
        BasicText(
            buildAnnotatedString {
                withStyle(SpanStyle(color = inkMuted)) {
                    append("on smart average watts")
                }
                // With no verdict, both the separator and the verdict are left out, so the line
                // reads only "on smart average watts".
                if (repVerdict != null) {
                    withStyle(SpanStyle(color = inkFaint)) { append(" · $repVerdict") }
                }
            },
            modifier = Modifier.trimLineLeading(subheadline),
            style = subheadline,
        )
    }
}
