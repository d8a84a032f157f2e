package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign

/**
 * Two rendering modes share one call-site API:
 *   - `compact = false` (default): a leading glyph on a disc, a headline title, an optional
 *     subheadline body and an optional trailing content slot (e.g. CTA button) — the centered
 *     full-screen-state treatment.
 *   - `compact = true`: a small icon over a subheadline title over an optional caption,
 *     followed by the optional content slot — the inline card-body treatment (smaller glyph,
 *     tighter gaps, all centered).
 *
 * The icon is per-call (each callsite picks its own glyph). The composer tints it to
 * `palette.textPrimary` (full-screen) or `palette.textSecondary` (compact) automatically —
 * callsites do NOT pre-tint.
 */
@Composable
fun EmptyStateView(
    icon: ImageVector,
    title: String,
    message: String? = null,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    cta: (@Composable () -> Unit)? = null,
) {
    // Both branches take the same arguments, so switching modes never changes the call site.
    if (compact) {
        CompactBody(icon, title, message, modifier, cta)
    } else {
        HeroBody(icon, title, message, modifier, cta)
    }
}

@Composable
private fun HeroBody(
    icon: ImageVector,
    title: String,
    message: String?,
    modifier: Modifier,
    cta: (@Composable () -> Unit)?,
) {
    // Unlike the compact body, this column adds no width of its own, so the caller's modifier
    // decides how wide the centered content can be.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HeroDisc(icon)
        AppText(
            text = title,
            style = AppTheme.Typography.headline,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = AppTheme.Spacing.lg),
        )
        // A null message leaves out the row entirely, so spacedBy adds no extra gap. An empty
        // string would still add a row and a gap.
        if (message != null) {
            AppText(
                text = message,
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = AppTheme.Spacing.lg),
            )
        }
        // The call-to-action gets md side padding, which is narrower than the lg padding on the
        // text rows.
        if (cta != null) {
            Box(modifier = Modifier.padding(horizontal = AppTheme.Spacing.md)) { cta() }
        }
    }
}

/** Glyph on a disc with an outer wash. */
@Composable
private fun HeroDisc(icon: ImageVector) {
    IconDisc(
        icon = icon,
        tint = AppTheme.Palette.textPrimary,
        size = AppTheme.EmptyState.heroDisc,
        backgroundOpacity = AppTheme.EmptyState.heroWash,
        iconFont = AppTheme.EmptyState.heroGlyph,
        iconInk = AppTheme.Control.heroGlyphInk,
    )
}

@Composable
private fun CompactBody(
    icon: ImageVector,
    title: String,
    message: String?,
    modifier: Modifier,
    cta: (@Composable () -> Unit)?,
) {
    // fillMaxWidth is applied after the caller's modifier, so the column spans the available width
    // and its children center across the whole card.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null content description leaves the glyph unannounced to accessibility services, so
        // the title carries the meaning.
        AppIcon(
            vector = icon,
            contentDescription = null,
            tint = AppTheme.Palette.textSecondary,
            font = AppTheme.EmptyState.compactGlyph,
            ink = AppTheme.Control.heroGlyphInk,
        )
        // The compact title uses the subheadline style instead of the headline.
        AppText(
            text = title,
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Palette.textSecondary,
            textAlign = TextAlign.Center,
        )
        // As in the hero body, a null caption adds no row and no xs gap.
        if (message != null) {
            AppText(
                text = message,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.labelTertiary,
                textAlign = TextAlign.Center,
            )
        }
        if (cta != null) {
            Box(modifier = Modifier.padding(horizontal = AppTheme.Spacing.md)) { cta() }
        }
    }
}
