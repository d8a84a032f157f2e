package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun SpacingGroup() {
    Group("Spacing (sp1\u2026sp6 aliases \u00b7 xsPlus/smPlus half-steps)") {
        SpacingRow("sp1", AppTheme.Spacing.sp1)
        SpacingRow("sp2", AppTheme.Spacing.sp2)
        SpacingRow("sp3", AppTheme.Spacing.sp3)
        SpacingRow("sp4", AppTheme.Spacing.sp4)
        SpacingRow("sp5", AppTheme.Spacing.sp5)
        SpacingRow("sp6", AppTheme.Spacing.sp6)
        SpacingRow("xsPlus", AppTheme.Spacing.xsPlus)
        SpacingRow("smPlus", AppTheme.Spacing.smPlus)
    }
}

// A bar as wide as the spacing value, followed by its name and value in dp.
@Composable
private fun SpacingRow(name: String, value: Dp) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A zero value gives a zero-width bar, leaving just the label.
        Box(
            Modifier
                .size(value, 14.dp)
                .background(AppTheme.Palette.accent.copy(alpha = 0.5f))
        )
        AppText(
            "$name = ${value.value.toInt()}",
            style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
            color = AppTheme.Palette.textSecondary
        )
    }
}

@Composable
private fun ControlHeightGroup() {
    Group("Control heights") {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            ControlBox("sm", AppTheme.ControlHeight.sm)
            ControlBox("md", AppTheme.ControlHeight.md)
            ControlBox("lg", AppTheme.ControlHeight.lg)
        }
    }
}

@Composable
private fun RowScope.ControlBox(name: String, height: Dp) {
    // The same shape drives clip and border, so the outline follows the rounded corners rather
    // than the square bounds.
    val shape = AppTheme.Shape.continuous(AppTheme.Radius.md)
    Box(
        modifier = Modifier
            .weight(1f)
            .height(height)
            .clip(shape)
            .background(AppTheme.Palette.card)
            .border(AppTheme.Spacing.hairline, AppTheme.Palette.separator, shape),
        contentAlignment = Alignment.Center
    ) { AppText(name, style = AppTheme.Typography.caption) }
}

@Composable
private fun RadiusGroup() {
    Group("Radius (card=lg \u00b7 chip=sm)") {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            // The three squares share one size, so only the corner radius differs.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(AppTheme.Shape.continuous(AppTheme.Radius.sm))
                    .background(AppTheme.Palette.card)
            )
            Box(
                Modifier
                    .size(48.dp)
                    .clip(AppTheme.Shape.continuous(AppTheme.Radius.md))
                    .background(AppTheme.Palette.card)
            )
            Box(
                Modifier
                    .size(48.dp)
                    .clip(AppTheme.Shape.continuous(AppTheme.Radius.lg))
                    .background(AppTheme.Palette.card)
            )
        }
    }
}

@Composable
private fun PaletteGroup() {
    Group("Palette") {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            Box(Modifier.size(32.dp).background(AppTheme.Palette.accent))
            Box(Modifier.size(32.dp).background(AppTheme.Palette.card))
            Box(Modifier.size(32.dp).background(AppTheme.Palette.separator))
            Box(Modifier.size(32.dp).background(AppTheme.Palette.textSecondary))
        }
    }
}
