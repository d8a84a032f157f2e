/*
 * Shows settings rows where the user picks one value from each of two enums, the appearance and
 * the live-screen style of the profile. AppearanceRows stacks two ChoiceRow instances with a
 * divider between them, and each ChoiceRow pairs a title with a segmented control. The caller owns
 * the state: the current selection comes in as a parameter, and each tap is passed back through
 * the matching callback without being stored here.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.zenmerex.android.persistence.UserProfile

/**
 * Two stacked `ChoiceRow`s (Appearance + Live screen) separated by a divider.
 */
@Composable
fun AppearanceRows(
    appearance: UserProfile.Appearance,
    onAppearanceChange: (UserProfile.Appearance) -> Unit,
    rowingAppearance: UserProfile.RowingAppearance,
    onRowingAppearanceChange: (UserProfile.RowingAppearance) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The options are the enum's entries, so the segments appear in declaration order, and
        // each is labelled by its label property.
        ChoiceRow(
            title = "Appearance",
            options = UserProfile.Appearance.entries,
            label = { it.label },
            selection = appearance,
            onSelectionChange = onAppearanceChange,
            modifier = Modifier.menuRow(),
        )
        MenuDivider()
        ChoiceRow(
            title = "Live screen",
            options = UserProfile.RowingAppearance.entries,
            label = { it.label },
            selection = rowingAppearance,
            onSelectionChange = onRowingAppearanceChange,
            modifier = Modifier.menuRow(),
        )
    }
}

/**
 * Generic n-option row with a title on the leading edge and a
 * `SegmentPair` on the trailing edge.
 */
@Composable
fun <T> ChoiceRow(
    title: String,
    options: List<T>,
    label: (T) -> String,
    selection: T,
    onSelectionChange: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The minimum height keeps each row at least the tap-target height even when its text is
    // shorter.
    AdaptiveStack(
        AppTheme.Spacing.sm,
        modifier = modifier.heightIn(min = AppTheme.ControlHeight.tap),
    ) {
        AppText(
            text = title,
            modifier = Modifier.flexible(),
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Palette.textPrimary,
        )
        // The title is reused as the control's accessibility name, so the visible heading and the
        // accessible name stay the same.
        SegmentPair(
            options = options,
            label = label,
            selection = selection,
            onSelectionChange = onSelectionChange,
            accessibilityName = title,
            size = SegmentSize.Mini,
        )
    }
}
