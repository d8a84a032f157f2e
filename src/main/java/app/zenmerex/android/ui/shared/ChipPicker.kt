/*
 * Renders a wrapping row of pill-shaped chips for choosing from a list, in a single-selection form
 * and a multi-selection form. Both public overloads reduce their selection state to two lambdas,
 * one that says whether an option is on and one that reacts to a tap, and hand them to the shared
 * private renderer. The renderer draws each option's look from that on/off answer. The selection
 * itself lives with the caller, so a chip only changes after the caller passes the new value back
 * in.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.semantics.selected

/**
 * Chip picker for a single selection. Chips use the app's ink/raised tokens
 * instead of Material chip styling.
 */
@Composable
fun <T> ChipPicker(
    options: List<T>,
    label: (T) -> String,
    selection: T,
    onSelectionChange: (T) -> Unit,
    modifier: Modifier = Modifier,
    tint: @Composable (T) -> Color = { AppTheme.Palette.textPrimary },
    trailing: @Composable () -> Unit = {},
) {
    // An option is on when it equals the selection. Tapping the chip that is already selected
    // passes the same value to the callback again, so this form never clears the selection.
    Chips(
        options = options,
        label = label,
        isOn = remember(selection) { { option -> option == selection } },
        toggle = onSelectionChange,
        tint = tint,
        modifier = modifier,
        trailing = trailing,
    )
}

/** Multi-selection variant: tapping a chip adds it to or removes it from [chosen]. */
@Composable
fun <T> ChipPicker(
    options: List<T>,
    label: (T) -> String,
    chosen: Set<T>,
    onChosenChange: (Set<T>) -> Unit,
    modifier: Modifier = Modifier,
    tint: @Composable (T) -> Color = { AppTheme.Palette.textPrimary },
    trailing: @Composable () -> Unit = {},
) {
    // The new set is computed from the current one: with chosen {A}, tapping B sends {A, B} and
    // tapping A sends the empty set. Keying on both inputs rebuilds the lambda so it never works
    // from an outdated set.
    Chips(
        options = options,
        label = label,
        isOn = remember(chosen) { { option -> chosen.contains(option) } },
        toggle = remember(onChosenChange, chosen) {
            { option -> onChosenChange(if (chosen.contains(option)) chosen - option else chosen + option) }
        },
        tint = tint,
        modifier = modifier,
        trailing = trailing,
    )
}

@Composable
private fun <T> Chips(
    options: List<T>,
    label: (T) -> String,
    isOn: (T) -> Boolean,
    toggle: (T) -> Unit,
    tint: @Composable (T) -> Color,
    modifier: Modifier,
    trailing: @Composable () -> Unit = {},
) {
    // Chips wrap onto new lines, with the same gap between columns and between rows.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        options.forEach { option ->
            val selected = isOn(option)
            // A 50 percent corner radius gives each chip fully rounded ends. The same shape is
            // used for both the clip and the border.
            val shape = RoundedCornerShape(50)
            // The selected flag is exposed to accessibility services. Only unselected chips get a
            // hairline border, and every chip is at least tap height.
            Box(
                modifier = Modifier
                    .appPress(AppPress.Tile, onClick = { toggle(option) })
                    .semantics { this.selected = selected }
                    .clip(shape)
                    .background(if (selected) AppTheme.Palette.ink else AppTheme.Palette.surfaceRaised)
                    .then(
                        if (selected) Modifier
                        else Modifier.border(AppTheme.Spacing.hairline, AppTheme.Palette.cardBorder, shape)
                    )
                    .heightIn(min = AppTheme.ControlHeight.tap)
                    .padding(horizontal = AppTheme.Spacing.smPlus),
                contentAlignment = Alignment.Center,
            ) {
                // The text color flips with the background so the label stays readable, and the
                // label is kept to a single line.
                AppText(
                    text = label(option),
                    style = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.Bold),
                    color = if (selected) AppTheme.Palette.onInk else AppTheme.Palette.inkMuted,
                    maxLines = 1,
                )
            }
        }
        // Trailing content is placed after the last chip inside the same flow, so it wraps
        // together with the chips.
        trailing()
    }
}
