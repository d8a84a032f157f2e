/*
 * Renders one tappable row that shows a workout template as one club sees it: an optional place
 * number, then a column with the eyebrow, the title, the strip or its replacement caption and a
 * note, then a right-hand column with the figure and the trailing facts, then a chevron. The
 * colour of the note and of each fact comes from its tone through overviewInk. Current facts use
 * the club's brand colour and fall back to primary text when there is none. The dimmed flag fades
 * the place, title, caption and strip. The highlight rule is drawn in an overlay placed after the
 * row, so it sits on top of the content.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.color

@Composable
fun ClubWorkoutOverviewRow(
    /**
     * The workout itself: its title and the strip of what the session does. Everything else on
     * the row is the one club's read of it.
     */
    template: WorkoutTemplate,
    overview: ClubOverview,
    modifier: Modifier = Modifier,
    brandColour: String? = null,
    pb5kSeconds: Int? = null,
    /** Marks the row with a rule down its leading edge. */
    highlighted: Boolean = false,
    onInspect: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    longPressLabel: String? = null,
) {
    // brand is nullable, and every place that uses it falls back to AppTheme.Palette.textPrimary
    // when it is null.
    val brand = BrandColour.color(brandColour)
    // A long press is wired only together with onInspect. If onLongPress is given while onInspect
    // is null, the else branch applies and the row takes no gestures at all.
    val tap = when {
        onInspect != null && onLongPress != null -> Modifier.combinedClickable(
            role = Role.Button,
            onLongClickLabel = longPressLabel,
            onLongClick = onLongPress,
            onClick = onInspect,
        )
        onInspect != null -> Modifier.clickable(role = Role.Button, onClick = onInspect)
        else -> Modifier
    }

    // The club's ink — or the default ink when no club names its own — marks current facts and
    // the highlight rule.
    Box(
        modifier
            .fillMaxWidth()
            .then(tap),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppTheme.Spacing.md,
                    vertical = AppTheme.Spacing.smPlus,
                ),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When place is null the whole column is skipped and the title column starts at the
            // padding. The minimum width and tabular figures keep single and double digit places
            // the same width from row to row.
            overview.place?.let { place ->
                AppText(
                    place.toString(),
                    modifier = Modifier.widthIn(min = AppTheme.Control.clubPlaceColumn),
                    style = AppTheme.Typography.subheadline.copy(
                        fontWeight = FontWeight.Black,
                        fontFeatureSettings = "tnum",
                    ),
                    color = if (overview.dimmed) AppTheme.Palette.textTertiary else AppTheme.Palette.textPrimary,
                )
            }

            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
            ) {
                // The eyebrow is optional and always uses the tertiary colour, whether or not the
                // row is dimmed.
                overview.eyebrow?.let {
                    AppText(
                        it,
                        style = AppTheme.Typography.caption.copy(
                            fontWeight = FontWeight.Bold,
                            fontFeatureSettings = "tnum",
                        ),
                        color = AppTheme.Palette.textTertiary,
                    )
                }
                // A long title wraps to at most two lines and then ends in an ellipsis.
                AppText(
                    template.title,
                    style = AppTheme.Typography.headline.copy(fontWeight = FontWeight.Bold),
                    color = if (overview.dimmed) AppTheme.Palette.textSecondary else AppTheme.Palette.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A replacement caption takes precedence over the interval strip. The strip is
                // drawn only when there is no caption and the template has at least one block, so
                // an empty template with no caption shows neither.
                if (overview.replacesBar != null) {
                    AppText(
                        overview.replacesBar,
                        style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
                        color = if (overview.dimmed) AppTheme.Palette.inkFaint else AppTheme.Palette.inkMuted,
                    )
                } else if (template.blocks.isNotEmpty()) {
                    // The strip is capped at clubRowStrip wide. When the row is dimmed it is faded
                    // with disabledOpacity instead of being recoloured.
                    IntervalBarView(
                        template = template,
                        pb5kSeconds = pb5kSeconds,
                        height = AppTheme.Control.workoutRowStrip,
                        gap = AppTheme.Control.workoutRowStripGap,
                        modifier = Modifier
                            .widthIn(max = AppTheme.Control.clubRowStrip)
                            .alpha(if (overview.dimmed) AppTheme.Control.disabledOpacity else 1f),
                    )
                }
                // The note under the strip takes its colour from its tone. For example, Tone.Done
                // gives the success colour whatever the brand is.
                overview.belowBar?.let { said ->
                    AppText(
                        said.text,
                        style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
                        color = overviewInk(said.tone, brand),
                    )
                }
            }

            // A column the figure and every fact share, end-aligned with a minimum width so the
            // numbers' right edges line up from row to row.
            if (overview.figure != null || overview.trailing.isNotEmpty()) {
                Column(
                    Modifier.widthIn(min = AppTheme.Control.clubFigureColumn),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
                ) {
                    // softWrap is false and maxLines is 1, so a long figure stays on one line and
                    // is not broken across lines.
                    overview.figure?.let {
                        AppText(
                            it,
                            style = AppTheme.Typography.headline.copy(
                                fontWeight = FontWeight.Bold,
                                fontFeatureSettings = "tnum",
                            ),
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                    // Each trailing fact gets its own line, in list order, aligned to the end like
                    // the figure above it.
                    overview.trailing.forEach { fact ->
                        AppText(
                            fact.text,
                            style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
                            color = overviewInk(fact.tone, brand),
                            textAlign = TextAlign.End,
                        )
                    }
                }
            }

            // The chevron appears exactly when onInspect is set, which is also when the row is
            // clickable.
            if (onInspect != null) {
                NavigationChevron()
            }
        }

        // The overlay Box comes after the Row inside the same Box, so the rule is painted over the
        // row content. matchParentSize makes the rule span the full height of the row, padding
        // included.
        if (highlighted) {
            val accent = brand ?: AppTheme.Palette.textPrimary
            Box(
                Modifier
                    .matchParentSize()
                    .drawBehind {
                        // The rectangle starts at the overlay's top-left origin. It is
                        // rowHighlightRule wide after conversion to pixels and as tall as the row.
                        drawRect(
                            color = accent,
                            size = Size(AppTheme.Control.rowHighlightRule.toPx(), size.height),
                        )
                    },
            )
        }
    }
}

/**
 * Maps a tone to a text colour. Only Current depends on the club: with brand set to null, Current
 * returns textPrimary, the same ink the highlight rule falls back to.
 */
@Composable
private fun overviewInk(
    tone: ClubOverview.Tone,
    brand: Color?,
): Color = when (tone) {
    ClubOverview.Tone.Muted -> AppTheme.Palette.textTertiary
    ClubOverview.Tone.Current -> brand ?: AppTheme.Palette.textPrimary
    ClubOverview.Tone.Soon -> AppTheme.Palette.warning
    ClubOverview.Tone.Done -> AppTheme.Palette.success
}
