/*
 * Renders a scrollable screen of erg experiments whose display reads entirely from a
 * PM5ExperimentsState and whose buttons only forward taps to PM5ExperimentsActions methods. The
 * main view stacks an explanatory caption, conditional warnings, three experiment cards, a control
 * row, an optional status line and a log tail. ExperimentCard handles one experiment, and its Run
 * button is gated by the shared blocked flag. No logic runs here; whether a run may start, is
 * running or has finished is decided wherever the state is produced.
 */
package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.LogTailView
import app.zenmerex.android.ui.shared.appCard
import com.composables.icons.lucide.CircleX
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.Share
import com.composables.icons.lucide.Square
import com.composables.icons.lucide.TriangleAlert

@Composable
fun PM5ExperimentsView(
    state: PM5ExperimentsState,
    actions: PM5ExperimentsActions,
    modifier: Modifier = Modifier,
) {
    // verticalScroll sits before padding, so the padding scrolls with the content rather than
    // framing a fixed viewport.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
    ) {
        AppText(
            "Doc-derived erg probes for the untangle §11 unknowns. Each logs richly — export the log after. Run with no session active. " +
                "The A/B poller-vs-broadcast comparison needs no button: [BoundaryAB] lines are logged during every normal interval workout.",
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )

        // The warnings are informational only and gate nothing themselves. Both can show at once,
        // for example when a session is active and the erg is disconnected.
        if (state.isSessionActive) {
            WarningLine("End the active session first — experiments poke the erg directly.", glyph = Lucide.TriangleAlert)
        }
        if (!state.isConnected) {
            WarningLine("PM5 not connected — connect it on the main screen first.")
        }

        // Each card gets the same state.blocked value, so one flag enables or disables all three
        // Run buttons together; these cards carry no per-experiment condition.
        ExperimentCard(
            title = "E1 · Idle-broadcast probe",
            detail = "Terminates to the main screen, then watches for 30 s whether per-stroke power still arrives. " +
                "Pull the handle a few times during it. Tests the free-mode JustRow rationale (docs are silent on idle broadcasting).",
            blocked = state.blocked,
            onRun = actions::runIdleBroadcastProbe,
        )
        ExperimentCard(
            title = "E2 · Fixed piece, single send + 0x86 poll",
            detail = "Programs a lone 100 m with ONE send (no 3.5 s 2-send), then polls GET_SCREENSTATESTATUS while watching the broadcast for 15 s. " +
                "If the piece holds — or the revert is visible in the screen status — the blind 2-send can become send → poll → re-send-only-if-needed.",
            blocked = state.blocked,
            onRun = actions::runFixedPieceScreenPoll,
        )
        // The card order is deliberate, since the title asks that this experiment run last, after
        // the two above.
        ExperimentCard(
            title = "E3 · Doc 0x09 undefined-rest replay  ⚠ run last",
            detail = "Replays the spec's OWN p96–97 frame (100 m + 2:00, undefined rests; 0x08-first/0x09-at-end, interval types 4/3). " +
                "Our old non-spec 0x09 frame crashed the erg; this is the documented sequence, never attempted. " +
                "If it arms: row it — each rest should end on your next pull. If the erg crashes: docs overridden, the ban stays.",
            blocked = state.blocked,
            onRun = actions::runDocUndefinedRest,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is enabled only while state.running is true, so it can stop an experiment in
            // progress and does nothing when idle.
            GlyphButton("Cancel", Lucide.Square, Modifier.weight(1f), enabled = state.running, onClick = actions::cancel)
            // Terminate is offered only when no experiment is running and the erg is connected, so
            // it cannot interleave with an experiment's own commands.
            GlyphButton("Terminate erg", Lucide.CircleX, Modifier.weight(1f), enabled = !state.running && state.isConnected, onClick = actions::terminateErg)
            // Export passes no enabled flag, so its availability rests on GlyphButton's default
            // rather than on any state here.
            GlyphButton("Export log", Lucide.Share, Modifier.weight(1f), onClick = actions::exportLog)
        }

        // A blank status is hidden entirely, so an empty string adds no empty line.
        if (state.status.isNotEmpty()) {
            AppText(state.status, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
        }
        // Hands the accumulated log lines to LogTailView together with the number 14.
        LogTailView(state.logLines, 14)
    }
}

@Composable
private fun ExperimentCard(
    title: String,
    detail: String,
    blocked: Boolean,
    onRun: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().appCard(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        AppText(title, style = AppTheme.Typography.callout.copy(fontWeight = FontWeight.SemiBold))
        AppText(detail, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
        // The Run button is the card's only interactive part and invokes onRun directly, with
        // disabling taken solely from the negated blocked flag.
        GlyphButton("Run", Lucide.Play, enabled = !blocked, onClick = onRun)
    }
}
