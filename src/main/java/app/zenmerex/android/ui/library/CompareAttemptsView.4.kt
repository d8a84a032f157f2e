package app.zenmerex.android.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide

// Dropdown of workout attempts grouped into sections; the chosen attempt is marked with a check.
@Composable
private fun Picker(
    rules: CompareAttempts,
    list: List<WorkoutAttempt>,
    chosen: WorkoutAttempt,
    name: String,
    choose: (String) -> Unit,
    label: @Composable () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = null) { open = true }
            .semantics {
                // These semantics let accessibility services announce the picker's name and
                // dropdown role.
                contentDescription = name
                role = Role.DropdownList
            },
        contentAlignment = Alignment.TopStart,
    ) {
        label()
        AppDropdownMenu(expanded = open, onDismiss = { open = false }) {
            for ((header, section) in rules.groups(list)) {
                Box(Modifier.padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)) {
                    // An empty section header is shown as "Earlier" rather than as a blank label.
                    SectionLabel(header.ifEmpty { "Earlier" })
                }
                for (item in section) {
                    // Tapping a row passes its sessionId to choose and closes the menu in the same
                    // click.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) { choose(item.sessionId); open = false }
                            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The fixed-width slot is there even when no check is drawn, so every
                        // row's text starts at the same offset.
                        Box(Modifier.width(AppTheme.Spacing.md)) {
                            // The chosen attempt is matched by sessionId, not by object equality.
                            if (item.sessionId == chosen.sessionId) {
                                AppIcon(Lucide.Check, null, tint = AppTheme.Palette.textPrimary, size = AppTheme.Typography.subheadline)
                            }
                        }
                        // Score and date are always joined with a middle dot; "best" is appended
                        // only when rules.isBest is true.
                        AppText(
                            rules.score(item) + "  ·  " + rules.dateText(item) + (if (rules.isBest(item)) "  ·  best" else ""),
                            color = AppTheme.Palette.textPrimary,
                        )
                    }
                }
            }
        }
    }
}
