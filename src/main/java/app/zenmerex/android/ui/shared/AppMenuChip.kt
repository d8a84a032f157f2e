/*
 * Renders a tappable selector: a face showing the current choice with a down caret, and a styled
 * dropdown listing the options with a check beside the selected one and an optional caption
 * underneath. AppMenuChip owns only the open/closed flag: tapping the face sets it, and choosing
 * an option or dismissing clears it. The selection itself stays with the caller, which learns of
 * choices through onSelect and must pass the new value back in. The face picks a capsule or card
 * style from size, and single-line or wrapping text from the density's stacked-layout flag.
 * AppDropdownMenu forwards to the Material 3 menu with fixed shape, colours and border.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.Check
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.Lucide

/** Chip showing the current selection that opens a dropdown list of options.
 *  [AppMenuChipSize.Regular] renders a capsule face; other sizes render a
 *  card-styled rounded face. The opened list is an [AppDropdownMenu]. */
@Composable
fun <T> AppMenuChip(
    options: List<T>,
    optionLabel: (T) -> String,
    selection: T,
    onSelect: (T) -> Unit,
    accessibilityName: String,
    modifier: Modifier = Modifier,
    chipLabel: String? = null,
    footnote: String? = null,
    size: AppMenuChipSize = AppMenuChipSize.Regular,
    enabled: Boolean = true,
) {
    // Starts closed and is kept by remember, not rememberSaveable, so an open menu closes when the
    // activity is recreated.
    var open by remember { mutableStateOf(false) }
    // A non-null chipLabel replaces the selected option's label on the face and also in
    // stateDescription below. For example, chipLabel "Sort" with selection "Newest" shows and
    // announces "Sort".
    val currentLabel = chipLabel ?: optionLabel(selection)

    // The dropdown is declared inside this Box, so Material places it against the Box's bounds,
    // which here are the face's bounds.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // A fresh interaction source with a null indication means pressing the face draws no
        // ripple. enabled only gates the click; the face receives no enabled flag, so a disabled
        // chip looks the same.
        AppMenuChipFace(
            text = currentLabel,
            size = size,
            modifier =
                Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = enabled,
                    ) { open = true }
                    .semantics(mergeDescendants = false) {
                        // mergeDescendants is false, so the inner text keeps its own semantics
                        // node while this node announces name, current label and dropdown role.
                        contentDescription = accessibilityName
                        stateDescription = currentLabel
                        role = Role.DropdownList
                    },
        )
        // Dismissal only closes the menu; onSelect is not called, so the selection is unchanged.
        AppDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Rows follow list order. An empty list gives a menu holding only the footnote, if one
            // is set.
            options.forEach { option ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) {
                                // The menu is closed before the caller is told. The chip never
                                // stores the choice, so the face text changes only once the caller
                                // recomposes it with a new selection.
                                open = false
                                onSelect(option)
                            }
                            .padding(
                                horizontal = AppTheme.Spacing.md,
                                vertical = AppTheme.Spacing.sm,
                            ),
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Fixed-width slot keeps labels aligned whether or not the check is shown.
                    Box(Modifier.width(AppTheme.Spacing.md)) {
                        // Compares with equals, so data classes match structurally. Every row
                        // equal to selection is checked, and none is checked when selection is
                        // absent from options.
                        if (option == selection) {
                            AppIcon(
                                vector = Lucide.Check,
                                contentDescription = null,
                                tint = AppTheme.Palette.textPrimary,
                                font = AppTheme.Typography.subheadline,
                            )
                        }
                    }
                    AppText(
                        text = optionLabel(option),
                        color = AppTheme.Palette.textPrimary,
                    )
                }
            }
            // Optional footnote shown as a quiet caption line below the options.
            if (footnote != null) {
                // The caption reuses the rows' padding but has no check slot, so its text lines up
                // with the check column rather than with the option labels.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = AppTheme.Spacing.md,
                            vertical = AppTheme.Spacing.sm,
                        ),
                ) {
                    AppText(
                        text = footnote,
                        style = AppTheme.Typography.caption,
                        color = AppTheme.Palette.textSecondary,
                    )
                }
            }
        }
    }
}

/** Value + caret face of [AppMenuChip]. When the density calls for a stacked
 *  layout, the label may wrap onto multiple lines; otherwise it stays on one. */
@Composable
fun AppMenuChipFace(
    text: String,
    size: AppMenuChipSize = AppMenuChipSize.Regular,
    modifier: Modifier = Modifier,
) {
    // When true, the label may wrap onto unlimited lines; otherwise it is held to one line with
    // soft wrap off.
    val spacious = LocalDensity.current.needsStackedLayout
    // Only Regular takes the capsule branch; every other size falls to the card branch.
    val regular = size == AppMenuChipSize.Regular
    // Both branches share this one lambda, so text and caret are identical and only the container
    // differs.
    val content: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement =
                Arrangement.spacedBy(
                    if (regular) AppTheme.Spacing.tight else AppTheme.Spacing.micro,
                ),
        ) {
            // Regular uses subheadline and other sizes use footnote, both forced to SemiBold.
            AppText(
                text = text,
                style =
                    (if (regular) AppTheme.Typography.subheadline else AppTheme.Typography.footnote)
                        .copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.textPrimary,
                maxLines = if (spacious) Int.MAX_VALUE else 1,
                softWrap = spacious,
            )
            // The caret is decorative (null description); the face's semantics carry the meaning.
            AppIcon(
                vector = Lucide.ChevronDown,
                contentDescription = null,
                tint = AppTheme.Palette.textSecondary,
                font = AppTheme.Typography.caption2.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
    if (regular) {
        // A 50 percent corner radius gives a full pill; for example, a 36dp-tall face gets 18dp
        // corners.
        val shape = RoundedCornerShape(percent = 50)
        // segInset padding sits outside the fixed height, so the outer height is the height plus
        // twice the inset. The height is fixed, so text that wraps in stacked mode cannot grow
        // this face. The md control height is multiplied by fontScale first; for example, a scale
        // of 1.3 passes 1.3 times md into StepperGeometry.height.
        Box(
            modifier =
                modifier
                    .clip(shape)
                    .background(AppTheme.Palette.surfaceRaised)
                    .border(AppTheme.Spacing.hairline, AppTheme.Palette.cardBorder, shape)
                    .padding(AppTheme.Control.segInset)
                    .height(StepperGeometry.height(AppTheme.ControlHeight.md * LocalDensity.current.fontScale))
                    .padding(horizontal = AppTheme.Spacing.smPlus, vertical = 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    } else {
        // The card face sets only a minimum height, so wrapped text can make it taller, unlike the
        // capsule.
        val shape = AppTheme.Shape.continuous(AppTheme.Radius.md)
        Box(
            modifier =
                modifier
                    .clip(shape)
                    .background(AppTheme.Palette.card)
                    .border(AppTheme.Spacing.hairline, AppTheme.Palette.separator, shape)
                    .defaultMinSize(minHeight = AppTheme.ControlHeight.sm)
                    .padding(horizontal = AppTheme.Spacing.sm),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

/** Dropdown menu with the app's shape, container color and hairline border. */
@Composable
fun AppDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Zero tonal elevation keeps Material from tinting surfaceRaisedOpaque with an elevation
    // overlay. AppMenuChip passes no offset, so its menu opens at the default zero offset.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        offset = offset,
        shape = RoundedCornerShape(AppTheme.Radius.lg),
        containerColor = AppTheme.Palette.surfaceRaisedOpaque,
        tonalElevation = 0.dp,
        border = BorderStroke(AppTheme.Spacing.hairline, AppTheme.Palette.cardBorder),
        content = content,
    )
}
