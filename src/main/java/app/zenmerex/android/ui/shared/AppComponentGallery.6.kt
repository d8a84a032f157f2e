package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.WorkoutTemplate
import com.composables.icons.lucide.CalendarCheck
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.SquareStack

/**
 * The first view sets no icon or action, so it shows the defaults. The second has a no-op action
 * so the button renders.
 */
@Composable
private fun EmptyStateGroup() = Group("EmptyStateView — hero + compact") {
    // Hero (default icon)
    EmptyStateView(
        title = "Select a Workout",
        message = "Tap a card to preview or launch it."
    )
    // Compact
    EmptyStateView(
        title = "Coming Up",
        systemImage = Lucide.CalendarCheck,
        actionTitle = "Generate",
        onAction = {},
        compact = true
    )
}

@Composable
private fun DividerAndErrorGroup() = Group("HairlineDivider + errorFootnoteOverlay") {
    HairlineDivider()
    Card(modifier = Modifier.fillMaxWidth().appCard()) {
        AppText(
            text = "Page content sample.",
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Colors.textSecondary
        )
    }
}

@Composable
private fun PlanTableGroup(sampleTemplate: WorkoutTemplate) = Group("Plan table + interval bar") {
    Column(
        modifier = Modifier.fillMaxWidth().appCard(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)
    ) {
        AppText(
            text = sampleTemplate.title,
            style = AppTheme.Typography.headline,
        )
        WorkoutPlanTable(template = sampleTemplate)
        // The meter total is a literal here and is not derived from sampleTemplate.
        IntervalBarView(template = sampleTemplate, totalMeters = 1080)
    }
}

/**
 * TopAppBar is an experimental Material 3 API, so this opt-in is needed for it to compile without
 * a warning or error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NavigationBarGroup() = Group("Navigation bar") {
    // Mimic full-screen nav: title + trailing action + Done
    var lastAction by remember { mutableStateOf("(none)") }
    TopAppBar(
        title = { AppText(text = "Example Page", style = AppTheme.Typography.headline) },
        actions = {
            IconButton(onClick = { lastAction = "plus" }) {
                // Screen readers announce this label, since the button has no visible text.
                AppIcon(Lucide.Plus, contentDescription = "Add bundle")
            }
            IconButton(onClick = { lastAction = "Done" }) {
                AppText(
                    text = "Done",
                    style = AppTheme.Typography.headline,
                    color = AppTheme.Colors.red
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = AppTheme.Colors.obsidian)
    )
    // Shows lastAction so taps on the bar's buttons have a visible effect. Because it uses
    // remember rather than rememberSaveable, the value resets to "(none)" on configuration change.
    Card(modifier = Modifier.fillMaxWidth().appCard()) {
        AppText(
            text = "Last action: $lastAction",
            style = AppTheme.Typography.caption1,
            color = AppTheme.Colors.textTertiary
        )
    }
}

/**
 * Hint row pointing to the gallery's next page.
 */
@Composable
private fun PageTwoRow() = Row(
    modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = AppTheme.ControlHeight.tap),
    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    verticalAlignment = Alignment.CenterVertically
) {
    // A null description marks the icon as decorative, because the text beside it already carries
    // the meaning. It uses the same SemiBold subheadline style as the text so the two match.
    AppIcon(
        icon = Lucide.SquareStack,
        contentDescription = null,
        style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
    )
    AppText(
        text = "Rows, pages and pickers →",
        style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
    )
}
