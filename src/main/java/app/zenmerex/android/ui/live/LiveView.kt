package app.zenmerex.android.ui.live

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.LocalInk
import app.zenmerex.android.ui.shared.LocalIsDark
import app.zenmerex.android.ui.shared.appGround

// =============================================================================
// Live — composite screen
// Chooses portrait vs landscape layout, pins the dark / light / follow-app
// appearance, paints the live-session ground.
// =============================================================================

/**
 * The active-rowing screen. [appearance] pins dark/light ([RowingAppearance.FollowApp]
 * follows the app theme) by flipping [LocalIsDark] for everything below it.
 * [landscape] = true picks the landscape layout.
 */
@Composable
fun LiveSessionScreen(
    state: LiveSessionState,
    metrics: LiveMetrics,
    totals: SessionTotals,
    model: LapListModel,
    actions: LiveActions,
    modifier: Modifier = Modifier,
    landscape: Boolean = false,
    appearance: RowingAppearance = RowingAppearance.FollowApp,
    isFinished: Boolean = false,
) {
    // Appearance wraps the ground, so everything below it, including the ground and its ink, sees
    // the pinned LocalIsDark.
    LiveAppearance(appearance) {
        LiveGround(modifier) {
            // Both layouts get the same state and actions, so switching orientation keeps the
            // session data. Only the arrangement changes.
            if (landscape) {
                SessionLandscapeContent(state, metrics, totals, model, actions, isFinished)
            } else {
                LiveActiveContent(state, metrics, totals, model, actions, isFinished)
            }
        }
    }
}

/** The live ground: full-size appGround background, content inherits the theme's primary text ink. */
@Composable
private fun LiveGround(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first in the chain, ahead of fillMaxSize and appGround.
    Box(
        modifier = modifier
            .fillMaxSize()
            .appGround(),
    ) {
        // One ink for all content: the current palette's textPrimary.
        CompositionLocalProvider(LocalInk provides AppTheme.Palette.textPrimary) { content() }
    }
}

/**
 * Wraps [content] so [LocalIsDark] flips to the choice —
 * [RowingAppearance.AlwaysDark]=true, [RowingAppearance.AlwaysLight]=false,
 * [RowingAppearance.FollowApp] keeps the inherited theme.
 */
@Composable
fun LiveAppearance(appearance: RowingAppearance, content: @Composable () -> Unit) {
    val isDark = when (appearance) {
        RowingAppearance.AlwaysDark -> true
        RowingAppearance.AlwaysLight -> false
        // FollowApp re-provides the inherited value, so content sees the same theme as the caller.
        RowingAppearance.FollowApp -> LocalIsDark.current
    }
    CompositionLocalProvider(LocalIsDark provides isDark) { content() }
}
