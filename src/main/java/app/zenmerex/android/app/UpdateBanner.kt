/*
 * Renders an app-update prompt chosen from the current state of an AppUpdateStatus. The composable
 * subscribes to the status's state flow, and each emitted state recomposes it into one of three
 * branches. Both visible branches share one layout: a StatusBanner stacked above a row of
 * AppButtons, inset horizontally to line up with the banner. Store navigation is passed back to
 * the caller through onOpenStore. Dismissal goes through the status object, so the UI keeps no
 * local visibility state.
 */
package app.zenmerex.android.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import app.zenmerex.android.sync.AppUpdateStatus
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.StatusBanner
import app.zenmerex.android.ui.shared.StatusTone

import com.composables.icons.lucide.CircleArrowDown
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.TriangleAlert

/**
 * Shows the app-update state read from [AppUpdateStatus]:
 *
 * - **required** — a non-dismissible [StatusBanner] (working tone) with the
 *   state's message and an "Update ZenmeRex" action that passes
 *   [AppUpdateStatus.State.Required.storeUrl] to [onOpenStore].
 * - **recommended** — a [StatusBanner] (working tone) with "Update" (calls
 *   [onOpenStore] with no URL) and "Later" (dismisses the recommendation).
 * - **fine** — renders nothing.
 */
@Composable
fun UpdateBanner(
    status: AppUpdateStatus,
    onOpenStore: (storeUrl: String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState() with no initial value requires a StateFlow, so the first composition
    // already has a concrete state, and each later emission triggers recomposition.
    val state by status.state.collectAsState()

    // Binding the state to a local val lets the branches smart-cast it and read message and
    // storeUrl, which the delegated property alone could not.
    when (val current = state) {
        is AppUpdateStatus.State.Fine -> Unit

        is AppUpdateStatus.State.Required -> {
            // Required: never dismissible. Update is the only action.
            Column(
                modifier = modifier
                    .padding(vertical = AppTheme.Spacing.xs)
                    .semantics(mergeDescendants = false) {
                        // With mergeDescendants false, the banner and button stay separate
                        // accessibility nodes, and this label only names the group.
                        contentDescription = "Update required"
                    },
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                // Unlike the recommended branch, the banner text here comes from the state itself.
                StatusBanner(
                    tone = StatusTone.Working,
                    text = current.message,
                    icon = Lucide.TriangleAlert,
                )
                Row(
                    modifier = Modifier.padding(horizontal = AppTheme.Spacing.smPlus),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The click lambda captures this composition's current, so a tap passes the
                    // storeUrl of the state that was on screen.
                    AppButton(
                        text = "Update ZenmeRex",
                        onClick = { onOpenStore(current.storeUrl) },
                        variant = ButtonVariant.Primary,
                    )
                }
            }
        }

        is AppUpdateStatus.State.Recommended -> {
            Column(
                modifier = modifier
                    .padding(vertical = AppTheme.Spacing.xs)
                    .semantics(mergeDescendants = false) {
                        // Same grouping label scheme as the required branch, so the two prompts
                        // can be told apart in accessibility tools.
                        contentDescription = "Update recommended"
                    },
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                StatusBanner(
                    tone = StatusTone.Working,
                    text = "A newer ZenmeRex is available.",
                    icon = Lucide.CircleArrowDown,
                )
                Row(
                    modifier = Modifier.padding(horizontal = AppTheme.Spacing.smPlus),
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Passing null leaves the choice of store destination to the caller.
                    AppButton(
                        text = "Update",
                        onClick = { onOpenStore(null) },
                        variant = ButtonVariant.Primary,
                    )
                    // Nothing is hidden locally here; the banner only goes away if status.state
                    // later emits a different state.
                    AppButton(
                        text = "Later",
                        onClick = { status.dismissRecommendation() },
                        variant = ButtonVariant.Secondary,
                    )
                }
            }
        }
    }
}
