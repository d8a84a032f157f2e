package app.zenmerex.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.fixedLineBox
import app.zenmerex.android.ui.shared.fixedSp

// Header cell of the comparison table: slot picker, headline value and subtitle.
@Composable
private fun HeadCell(
    rules: CompareAttempts,
    colour: Color,
    label: String,
    date: String,
    value: String,
    sub: String,
    trailingRule: Boolean,
    list: List<WorkoutAttempt>,
    chosen: WorkoutAttempt?,
    name: String,
    choose: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val rule = AppTheme.Palette.containerBorder
    val edge = AppTheme.Control.comparePairEdge
    val hair = AppTheme.Spacing.hairline
    Column(
        modifier = modifier
            .fillMaxWidth()
            .drawWithContent {
                // Content is drawn first so the edge and rule paint over it. Since this modifier
                // comes before padding, it draws over the whole cell, so both reach the outer
                // edges.
                drawContent()
                // Pair-colour edge along the top; optional hairline rule on the trailing side.
                drawRect(colour, size = Size(this.size.width, edge.toPx()))
                if (trailingRule) {
                    // The rule starts one hairline in from the right so its whole width stays
                    // inside the cell bounds.
                    drawRect(
                        rule,
                        topLeft = Offset(this.size.width - hair.toPx(), 0f),
                        size = Size(hair.toPx(), this.size.height),
                    )
                }
            }
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.smPlus),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
    ) {
        Picker(rules, list, chosen, name, choose) {
            LabelLine(colour, label, date)
        }
        // Tabular figures give every digit the same width, so values in side-by-side cells line up
        // and don't shift as digits change. The value stays on one line.
        AppText(
            value,
            style = TextStyle(
                fontSize = fixedSp(AppTheme.Control.compareHeadValue),
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
                lineHeight = fixedLineBox(AppTheme.Control.compareHeadValue),
                lineHeightStyle = AppTheme.Typography.fixedLineBox,
            ),
            color = AppTheme.Palette.ink,
            maxLines = 1,
            softWrap = false,
            autoFit = 0.7f,
        )
        AppText(sub, style = AppTheme.Typography.caption, color = AppTheme.Palette.inkFaint)
    }
}
