package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Composable content lambdas of the component gallery: the typography card, the spacing card
// and the control-height row.
// The members they use, declared in AppComponentGallery.kt:
//   fun TypeRow(label: String, sample: String, style: TextStyle)
//   fun SpacingRow(label: String, size: Dp)
//   fun RowScope.ControlBox(label: String, height: Dp)
internal val typographyCard: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        // The size in each label is typed by hand and never read from the style, so changing a
        // style's font size means editing its label here too.
        TypeRow("heroNumber 96", "0:42", AppTheme.Typography.heroNumber)
        TypeRow("bigNumber 60", "1:58", AppTheme.Typography.bigNumber)
        TypeRow("metricValueHero 30", "245", AppTheme.Typography.metricValueHero)
        TypeRow("cardTitle 22", "150W · 4:00", AppTheme.Typography.cardTitle)
        TypeRow("metricValue 18", "1:58.4", AppTheme.Typography.metricValue)
        TypeRow("metricSub 16", "⌀ 148", AppTheme.Typography.metricSub)
        TypeRow("metricCaption 11", "+4 W", AppTheme.Typography.metricCaption)
        TypeRow("metricLabel 10", "AVG HR", AppTheme.Typography.metricLabel)
        TypeRow("bodyEmphasized", "Body emphasized", AppTheme.Typography.bodyEmphasized)
    }
}

internal val spacingCard: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
    ) {
        // Labels are literal strings, so renaming a spacing token leaves the old label showing
        // until it is edited here.
        SpacingRow("micro / sp1", AppTheme.Spacing.micro)
        SpacingRow("xs / sp2", AppTheme.Spacing.xs)
        SpacingRow("xsPlus", AppTheme.Spacing.xsPlus)
        SpacingRow("sm / sp3", AppTheme.Spacing.sm)
        SpacingRow("smPlus", AppTheme.Spacing.smPlus)
        SpacingRow("md / sp4", AppTheme.Spacing.md)
        SpacingRow("lg / sp5", AppTheme.Spacing.lg)
        SpacingRow("xl / sp6", AppTheme.Spacing.xl)
    }
}

internal val controlHeightRow: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ControlBox is a RowScope extension, so these calls compile only inside this Row; the
        // lambda's own ColumnScope receiver cannot reach it. CenterVertically lines the three
        // boxes of different heights up on one centre line.
        ControlBox("sm 30", AppTheme.ControlHeight.sm)
        ControlBox("md 38", AppTheme.ControlHeight.md)
        ControlBox("lg 46", AppTheme.ControlHeight.lg)
    }
}
