package app.zenmerex.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.AttemptDelta
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.BandPosition
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.bandedRows
import app.zenmerex.android.ui.shared.errorFootnoteOverlay
import com.composables.icons.lucide.History
import com.composables.icons.lucide.Lucide
import java.util.UUID

/**
 * HistoryView — the sessions log. It renders the given [HistoryState], lets a row
 * open session detail and a signed-out banner hand off to sign-in. The per-type PB
 * the delta needs is supplied by the caller through [pb5kSeconds].
 */
@Composable
fun HistoryView(
    state: HistoryState,
    isSignedIn: Boolean,
    modifier: Modifier = Modifier,
    pb5kSeconds: (ErgType) -> Int? = { null },
    onOpen: (UUID) -> Unit = {},
    onSignIn: () -> Unit = {},
) {
    val entries = state.entries
    Column(
        modifier.fillMaxSize().appGround().errorFootnoteOverlay(state.errorMessage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The empty-state message appears only once the state is settled. Before that, an empty
        // log shows the plain list, so the message never appears while entries may still arrive.
        if (entries.isEmpty() && state.settled) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // When signed out, the empty state carries its own sign-in button, and no banner
                // is shown above it.
                if (isSignedIn) EmptyState() else SignedOutEmptyState(onSignIn)
            }
        } else {
            LogList(entries, isSignedIn, pb5kSeconds, onOpen, onSignIn, Modifier.weight(1f))
        }
    }
}

@Composable
private fun EmptyState() {
    EmptyStateView(
        icon = Lucide.History,
        title = "Nothing rowed yet",
        description = "Every session you row lands here — what it was, how hard, and how it went.",
    )
}

@Composable
private fun SignedOutEmptyState(onSignIn: () -> Unit) {
    EmptyStateView(
        icon = Lucide.History,
        title = "Your log lives here",
        description = "Sign in to bring back sessions from your other devices. New ones land here either way — signed in or not.",
        modifier = Modifier.fillMaxWidth(),
    ) {
        AppButton(
            onClick = onSignIn,
            variant = ButtonVariant.Primary,
            fullWidth = true,
            size = AppTheme.ControlHeight.lg,
        ) { AppText("Sign in") }
    }
}

@Composable
private fun SignedOutBanner(onSignIn: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            "These sessions are only on this phone. Sign in to back them up.",
            Modifier.weight(1f),
            style = AppTheme.Typography.caption,
            tone = AppTheme.Palette.textSecondary,
        )
        AppButton(label = "Sign in", onClick = onSignIn, variant = ButtonVariant.Secondary)
    }
}

@Composable
private fun LogList(
    entries: List<HistoryEntry>,
    isSignedIn: Boolean,
    pb5kSeconds: (ErgType) -> Int?,
    onOpen: (UUID) -> Unit,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier.fillMaxWidth().appGround()) {
        if (!isSignedIn) {
            // When signed out, the banner sits above the entries as a single band row. Its fixed
            // key cannot match an entry key, because those are UUID strings.
            bandedRow(key = "signed-out-banner", position = BandPosition.Only) { SignedOutBanner(onSignIn) }
        }
        // Row keys come from entry ids, so ids must be unique within entries.
        bandedRows(entries, { it.id.toString() }) { entry ->
            LogRow(
                entry,
                pb5kSeconds = pb5kSeconds(entry.ergType),
                previous = previousAttempt(entry, entries),
                onOpen = onOpen,
            )
        }
    }
}

@Composable
private fun LogRow(
    entry: HistoryEntry,
    pb5kSeconds: Int?,
    previous: Pair<AttemptDelta.Value, String>?,
    onOpen: (UUID) -> Unit,
) {
    LogRowView(
        entry,
        Modifier.fillMaxWidth()
            .appPress(AppPress.Row) { onOpen(entry.id) }
            .padding(horizontal = AppTheme.Spacing.md),
        pb5kSeconds,
        previous,
    )
}
