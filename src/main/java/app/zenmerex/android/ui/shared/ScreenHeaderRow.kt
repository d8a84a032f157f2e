package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

/**
 * Shared page header. Layout:
 *
 * - Horizontal padding: `AppTheme.Spacing.md` on both sides.
 * - Top padding: `AppTheme.Spacing.sm`.
 * - Bottom padding: `AppTheme.Spacing.smPlus` before the first list/card content.
 * - Centered title: `AppTheme.Typography.headline`, constrained to one line with ellipsis. Its
 *   centering lane keeps one control height plus `Spacing.sm` clear on both sides, so long
 *   titles never render through the actions.
 * - The leading slot fills a weighted, start-aligned lane with a one-`lg`-control minimum
 *   height; the optional trailing slot follows it in a fixed-height box at the end.
 */
@Composable
internal fun ScreenHeaderRow(
    modifier: Modifier = Modifier,
    title: String = "",
    leading: (@Composable () -> Unit)? = null,
    // Optional trailing slot rendered after `leading` in the same row. Empty by default,
    // which keeps a single-slot layout.
    trailing: (@Composable () -> Unit)? = null,
) {
    // Row is declared after the title box, so it is drawn above it and takes touches over the
    // shared area.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.Spacing.md)
                .appLandscapeControlInset()
                .padding(top = AppTheme.Spacing.sm, bottom = AppTheme.Spacing.smPlus),
        // Top-anchored so the action row stays at the top of the header.
        contentAlignment = Alignment.TopStart,
    ) {
        // An empty title adds no title box and no heading node; only the action row is laid out.
        if (title.isNotEmpty()) {
            // Same fixed lg height as the leading lane's minimum, so the title centers on the
            // actions' vertical midline. Taller leading content does not move the title.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(AppTheme.ControlHeight.lg)
                        // Reserve one control plus the shared gap on both sides for the action
                        // region. Equal insets keep the title visually centered while still
                        // preventing it from reaching the leading/trailing buttons.
                        .padding(horizontal = AppTheme.ControlHeight.lg + AppTheme.Spacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                // maxLines = 1 with softWrap = false makes the ellipsis fall at the edge of the
                // inset lane rather than wrapping.
                AppText(
                    text = title,
                    modifier =
                        Modifier.semantics {
                            // Marks the title as a heading so accessibility services can jump to
                            // it.
                            heading()
                        },
                    style = AppTheme.Typography.headline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                )
            }
        }
        // The action row is drawn over the title box: the weighted leading lane takes the
        // remaining width and the trailing slot (or a small gap) sits at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the leading slot all width left after the trailing box and its
            // spacer. heightIn only sets a floor, so taller content grows the whole header.
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = AppTheme.ControlHeight.lg),
                contentAlignment = Alignment.CenterStart,
            ) { leading?.invoke() }
            // Gap is sm + xs + sm with trailing actions and sm + xs without, so trailing adds
            // exactly one extra sm.
            if (trailing != null) {
                // Wider gap before the trailing actions; without them only the regular
                // small gap remains.
                Spacer(
                    Modifier.width(
                        AppTheme.Spacing.sm + AppTheme.Spacing.xs + AppTheme.Spacing.sm,
                    ),
                )
                Box(
                    modifier = Modifier.height(AppTheme.ControlHeight.lg),
                    contentAlignment = Alignment.Center,
                ) { trailing() }
            } else {
                Spacer(Modifier.width(AppTheme.Spacing.sm + AppTheme.Spacing.xs))
            }
        }
    }
}
