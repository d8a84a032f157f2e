package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.SessionSummary
import app.zenmerex.android.domain.SessionSummaryMetrics
import app.zenmerex.android.domain.Split
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.fixedLineBox
import app.zenmerex.android.ui.shared.fixedSp

// The Figures section: the hero stats row and the averages row shown for a session.
@Composable
private fun Figures(session: Session, splits: List<Split>) {
    val cells = SessionSummaryMetrics.detail(session, splits)
    // Looks up a metric by its exact label and takes the first match. A missing label gives null,
    // so that average is left out rather than shown empty.
    fun cell(label: String): SessionSummaryMetrics.Cell? = cells.firstOrNull { it.label == label }

    val heroes = listOf("time" to SessionSummary.duration(session), "distance" to SessionSummary.distance(session))
    val heart = AppTheme.Palette.heart
    // Order is fixed as pace, power, then heart rate, and cells that are absent are skipped. Only
    // heart rate carries a colour; null falls back to ink when drawn.
    val averages = listOfNotNull(
        cell("AVG /500M")?.let { Triple("avg /500 m", it.value, null) },
        cell("AVG W")?.let { Triple("avg power", "${it.value} W", null) },
        cell("AVG HR")?.let { Triple("avg ♥", it.value, heart) },
    )

    // Needed to turn the -1 dp letter spacing into sp, the unit TextStyle takes.
    val density = LocalDensity.current
    // "tnum" selects tabular figures, so digits keep equal width and values don't shift as they
    // change.
    val hero = TextStyle(
        fontSize = AppTheme.Control.sessionHeroValue.fixedSp(),
        fontWeight = FontWeight.SemiBold,
        letterSpacing = with(density) { (-1).dp.toSp() },
        fontFeatureSettings = "tnum",
        lineHeight = AppTheme.Control.sessionHeroValue.fixedLineBox(),
    )
    val stat = TextStyle(
        fontSize = AppTheme.Control.sessionStatValue.fixedSp(),
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = "tnum",
        lineHeight = AppTheme.Control.sessionStatValue.fixedLineBox(),
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Control.sessionHeroGap),
            verticalAlignment = Alignment.Top,
        ) {
            // alignByBaseline lines up the value texts' first baselines across columns, whatever
            // their heights.
            heroes.forEach { (label, value) ->
                Column(
                    modifier = Modifier.alignByBaseline(),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
                    horizontalAlignment = Alignment.Start,
                ) {
                    AppText(
                        value,
                        style = hero,
                        maxLines = 1,
                        softWrap = false,
                        minFontScale = 0.5f,
                    )
                    SectionLabel(label)
                }
            }
        }
        // An empty Row would still get the Column's md spacing, so the row is omitted entirely.
        if (averages.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                averages.forEach { (label, value, color) ->
                    Column(
                        modifier = Modifier.alignByBaseline(),
                        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        AppText(
                            value,
                            color = color ?: AppTheme.Palette.ink,
                            style = stat,
                            maxLines = 1,
                            softWrap = false,
                            minFontScale = 0.5f,
                        )
                        SectionLabel(label)
                    }
                }
            }
        }
    }
}
