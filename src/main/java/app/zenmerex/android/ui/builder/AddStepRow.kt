/*
 * Shows a tappable "add" row that opens a dropdown of step kinds. Picking a kind closes the menu
 * and passes that kind to onAdd. The only shared state is the local open flag: a tap on the row
 * sets it, and a dismissal or a selection clears it. Each menu entry pairs an icon from the
 * private AddChoice.icon mapping with the enum's label.
 */
package app.zenmerex.android.ui.builder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppInsertionRow
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import com.composables.icons.lucide.CirclePause
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.PersonStanding
import com.composables.icons.lucide.Sunrise
import com.composables.icons.lucide.Sunset
import androidx.compose.ui.graphics.vector.ImageVector

// Default is just Work/Rest; call sites can opt in to other choices via `options`.
@Composable
fun AddStepRow(
    onAdd: (AddChoice) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Add step",
    options: List<AddChoice> = listOf(AddChoice.Work, AddChoice.Rest),
) {
    // remember keeps the flag across recompositions but not across configuration changes, so the
    // menu starts closed again after a recreation.
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The whole row is the click target, and title is also its accessibility description, so
        // changing title changes both the visible text and what screen readers announce.
        AppInsertionRow(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button) { open = true }
                .semantics { contentDescription = title },
        )
        // A dismissal only clears the flag and reports no choice to the caller.
        AppDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Entries follow the order of options. A duplicate shows twice, and an empty list
            // opens a menu with no entries.
            options.forEach { choice ->
                AddMenuItem(choice) {
                    // Closing here means the caller never has to hide the menu itself.
                    open = false
                    onAdd(choice)
                }
            }
        }
    }
}

@Composable
private fun AddMenuItem(choice: AddChoice, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = AppTheme.Spacing.sm, horizontal = AppTheme.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        // The icon has no description because the label beside it already names the item.
        AppIcon(choice.icon, null, tint = AppTheme.Palette.textPrimary)
        AppText(choice.label, color = AppTheme.Palette.textPrimary)
    }
}

/**
 * The when covers every AddChoice, so a new enum constant will not compile until it gets an icon
 * here.
 */
private val AddChoice.icon: ImageVector
    get() = when (this) {
        AddChoice.Work -> Lucide.PersonStanding
        AddChoice.Rest -> Lucide.CirclePause
        AddChoice.Warmup -> Lucide.Sunrise
        AddChoice.Cooldown -> Lucide.Sunset
    }
