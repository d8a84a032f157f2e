/*
 * Holds ready-made composable lambdas for the club admin screens. Each one is a fixed piece of UI
 * styled from AppTheme: page titles, a footnote, compact full-width empty states and a loading
 * indicator. None of them takes arguments or captures state. Each val is set once, when the object
 * is first used, so every caller that passes one into a () -> Unit slot shares the same instance.
 * The caller decides when each piece is shown.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.Spinner

import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.WifiOff

object ClubAdminMoreSingletons {

    /**
     * The text only describes how the club time zone is used. This lambda neither reads nor
     * changes a time zone, so the wording has to be kept true by hand.
     */
    internal val timeZoneFooterContent: @Composable () -> Unit = {
        AppText(
            text = "Series days are read in this zone, and every date the club shows is written in it. Changing it keeps each series on the same calendar day.",
            style = AppTheme.Typography.footnote,
            color = AppTheme.Palette.textSecondary,
        )
    }

    internal val invitesTitleContent: @Composable () -> Unit = {
            AppText("Invites", style = AppTheme.Typography.pageTitle) }

    /**
     * Empty states in this object share one pattern: compact = true and fillMaxWidth, with only
     * the icon and title changing.
     */
    internal val noInvitesContent: @Composable () -> Unit = {
            EmptyStateView(
                icon = Lucide.Link,
                title = "No invites yet.",
                compact = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

    internal val historyTitleContent: @Composable () -> Unit = {
            AppText("History", style = AppTheme.Typography.pageTitle) }

    internal val noHistoryContent: @Composable () -> Unit = {
            EmptyStateView(
                icon = Lucide.Clock,
                title = "Nothing yet.",
                compact = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

    /**
     * The WifiOff icon marks a failed load, as opposed to the Link and Clock icons used for empty
     * lists. The title uses a typographic apostrophe.
     */
    internal val pulseLoadErrorContent: @Composable () -> Unit = {
            EmptyStateView(
                icon = Lucide.WifiOff,
                title = "Couldn’t load the pulse.",
                compact = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

    /**
     * The box is full width with the spinner centred in it. Top padding of AppTheme.Spacing.xl
     * adds space above, so the box is as tall as the spinner plus that padding.
     */
    internal val loadingSpinnerContent: @Composable () -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = AppTheme.Spacing.xl),
                contentAlignment = Alignment.Center,
            ) { Spinner() }
        }
}
