package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Declared as a ColumnScope extension, so it can only be invoked inside a Column's content.
 */
val radiusRowLambda: @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The numbers in these labels are literal text, not read from the radius values, so
        // changing a radius leaves its label as written.
        listOf(
            "inner 6" to AppTheme.Radius.inner,
            "sm 8" to AppTheme.Radius.sm,
            "md 10" to AppTheme.Radius.md,
            "lg 14" to AppTheme.Radius.lg,
            "pill" to AppTheme.Radius.pill,
        ).forEach { (label, radius) ->
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val shape = AppTheme.Shape.continuous(radius)
                // Clip comes before background so the fill is confined to the shape; in the
                // reverse order the fill would be drawn as a plain rectangle.
                Box(
                    Modifier
                        .size(56.dp, 40.dp)
                        .clip(shape)
                        .background(AppTheme.Palette.cardInner),
                )
                CapsLabel(label)
            }
        }
    }
}

/**
 * Swatches are grouped into rows of at most five.
 */
val swatchesLambda: @Composable ColumnScope.() -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        SwatchRow(
            listOf(
                "work" to AppTheme.Palette.work,
                "rest" to AppTheme.Palette.rest,
                "heart" to AppTheme.Palette.heart,
                "live" to AppTheme.Palette.live,
                "accent" to AppTheme.Palette.accent,
            ),
        )
        SwatchRow(
            listOf(
                "success" to AppTheme.Palette.success,
                "error" to AppTheme.Palette.error,
                "warning" to AppTheme.Palette.warning,
                "diffGood" to AppTheme.Palette.diffGood,
                "diffBad" to AppTheme.Palette.diffBad,
            ),
        )
        SwatchRow(
            listOf(
                "bnrReady" to AppTheme.Palette.bannerReady,
                "bnrWork" to AppTheme.Palette.bannerWorking,
                "card" to AppTheme.Palette.card,
                "cardInner" to AppTheme.Palette.cardInner,
                "separator" to AppTheme.Palette.separator,
            ),
        )
        // This row holds four entries, so it is shorter than the rows above.
        SwatchRow(
            listOf(
                "text1" to AppTheme.Palette.textPrimary,
                "text2" to AppTheme.Palette.textSecondary,
                "text3" to AppTheme.Palette.textTertiary,
                "bg" to AppTheme.Palette.background,
            ),
        )
    }
}
