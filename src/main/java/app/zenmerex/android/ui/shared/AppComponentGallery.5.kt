package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

@Composable
private fun BarRow(label: String, bar: @Composable ColumnScope.() -> Unit) {
    // A live-card bar with a caption under it.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), horizontalAlignment = Alignment.Start) {
        bar()
        AppText(label, style = AppTheme.Typography.caption2, color = AppTheme.Palette.labelTertiary)
    }
}

// ── 01 · caps labels ─────────────────────────────────────────────────────

@Composable
private fun CapsLabelGroup() = Group("Caps labels — two tiers") {
    AppText("APP EVALUATION", style = AppTheme.Typography.caption1)
    AppText("MONTHLY", style = AppTheme.Typography.caption2)
    AppText("MILEAGE", style = AppTheme.Typography.caption2)
    AppText("FTP, KG, PAYLOAD — LETTERSPACING 0.4", style = AppTheme.Typography.caption2)
    AppText("secondary label colour — 60%", style = AppTheme.Typography.footnote, color = AppTheme.Palette.labelSecondary)
    AppText("tertiary label colour — 30%", style = AppTheme.Typography.footnote, color = AppTheme.Palette.labelTertiary)
    AppText("quaternary — 16%", style = AppTheme.Typography.footnote, color = AppTheme.Palette.labelQuaternary)
    // Same text as the first caption, built from caption2 with tracking set to zero and size and
    // weight pinned, so the two renderings sit side by side for comparison.
    AppText(
        text = "APP EVALUATION",
        style = AppTheme.Typography.caption2.copy(
            fontSize = 11.sp,
            fontWeight = FontWeight(500),
            letterSpacing = 0.em,
        ),
        color = AppTheme.Palette.labelPrimary,
    )
}

// ── 02 · section mark ────────────────────────────────────────────────────

@Composable
private fun SectionBandGroup() = Group("SectionBand — what a card edge used to say") {
    SectionBand("Training plan", "CONTINUE", accentBar = true) {
        AppText("PLANNED RIDE", style = AppTheme.Typography.caption2)
        AppText("Endurance", style = AppTheme.Typography.body, color = AppTheme.Palette.labelPrimary)
    }
    // Each band is shown bare and again inside a Card, so both placements of the same content can
    // be compared.
    Card {
        SectionBand("Training plan", "CONTINUE") {
            AppText("PLANNED RIDE", style = AppTheme.Typography.caption2)
            AppText("Endurance", style = AppTheme.Typography.body, color = AppTheme.Palette.labelPrimary)
        }
    }
    // accentBar is passed as false here, where the first pair passes true, so the two settings can
    // be compared.
    SectionBand("Connected sensors", "COPY CREDS", accentBar = false) {
        Row {
            IconDisc(AppSymbol.HEART, color = AppTheme.Palette.affectHeartRate, style = IconDiscStyle.CIRCLE, size = IconDiscSize.ROW)
            // Without this spacer the icon disc and the label would touch.
            Spacer(Modifier.width(AppTheme.Spacing.tight))
            AppText("Coros HRM", style = AppTheme.Typography.body, color = AppTheme.Palette.labelPrimary)
        }
    }
    Card {
        SectionBand("Connected sensors", "COPY CREDS", accentBar = false) {
            Row {
                IconDisc(AppSymbol.HEART, color = AppTheme.Palette.affectHeartRate, style = IconDiscStyle.CIRCLE, size = IconDiscSize.ROW)
                Spacer(Modifier.width(AppTheme.Spacing.tight))
                AppText("Coros HRM", style = AppTheme.Typography.body, color = AppTheme.Palette.labelPrimary)
            }
        }
    }
    // Passing null as the second argument shows the band with nothing in that slot.
    SectionBand("Recording steps", null, accentBar = true) {
        AppText("Steps show automatically as they complete.", style = AppTheme.Typography.body, color = AppTheme.Palette.labelPrimary)
    }
    // The accentBar rule is rendered as text in the gallery, so it reads next to the examples it
    // describes.
    AppText(
        text = "accentBar: the 18pt line + 30-60-100% ramp. Off is the contract for §5.17 — the eye has one leftward object per card, and two demotes both.",
        style = AppTheme.Typography.caption1,
        color = AppTheme.Palette.labelTertiary,
    )
}

// ── 03 · chips ───────────────────────────────────────────────────────────

@Composable
private fun TagsGroup() = Group("Tags") {
}

@Composable
private fun ButtonsGroup() = Group("Buttons — the ladder (round 5)") {
}

@Composable
private fun CardGroup() = Group("Card + CardHeader") {
}

@Composable
private fun StatCellsGroup() = Group("StatCell (top bar · totals strip · summary)") {
}

@Composable
private fun MetricColumnsGroup() = Group("MetricColumn (live cards)") {
}

@Composable
private fun NumberBadgeGroup() = Group("NumberBadge (filled = done/current · outline = upcoming · done · skipped)") {
}

@Composable
private fun IconDiscGroup() = Group("IconDisc") {
}

@Composable
private fun BannerGroup() = Group("Status banner") {
}
