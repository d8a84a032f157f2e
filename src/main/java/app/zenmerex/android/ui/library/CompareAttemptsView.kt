package app.zenmerex.android.ui.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ScreenHeaderRow
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appListBand
import java.time.Instant

private const val HERO_TRACKING = -2f
private const val HERO_UNIT_SHARE = 0.4f
private const val DELTA_BAR_ALPHA = 0.7f
private const val DELTA_CENTRE_ALPHA = 0.18f

@Composable
fun CompareAttemptsView(
    attempt: WorkoutAttempt,
    attempts: List<WorkoutAttempt>,
    currentVersion: String,
    modifier: Modifier = Modifier,
    initialTarget: String? = null,
    now: Instant = Instant.now(),
    onDone: () -> Unit = {},
) {
    // Subject and target picks reset whenever a different attempt is shown.
    var subjectId by remember(attempt.sessionId) { mutableStateOf(attempt.sessionId) }
    var targetId: String? by remember(attempt.sessionId) { mutableStateOf(initialTarget) }
    // Starts on the first rep. Unlike the picks above, this is not keyed on the attempt, so the
    // scrub position carries over when a different attempt is shown.
    var scrubbed: Int? by remember { mutableStateOf(0) }

    // Rebuilt on every recomposition from the current subject and target picks.
    val rules =
        CompareAttempts(
            subject = attempt,
            attempts = attempts,
            currentVersion = currentVersion,
            subjectId = subjectId,
            targetId = targetId,
            now = now,
        )
    // Read once into a local so the null check below smart-casts it for every later use.
    val target = rules.target

    Column(modifier = modifier.fillMaxSize().appGround()) {
        ScreenHeaderRow(title = "Compare") { AppBarButton("Done", onDone) }

        // weight(1f) gives the scrolling area whatever height the header leaves.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
        ) {
            if (target == null) {
                AppText(
                    "Nothing to compare this with yet — row it again and this fills in.",
                    style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary,
                )
                // Leaves the scrolling column early, so nothing below is composed until a target
                // exists.
                return@Column
            }

            Heads(
                rules = rules,
                target = target,
                onPickSubject = { subjectId = it },
                onPickTarget = { targetId = it },
            )

            Box(
                modifier =
                    Modifier.padding(horizontal = AppTheme.Spacing.md)
                        .padding(top = AppTheme.Spacing.smPlus),
            ) {
                val summaryDelta = rules.headlineDelta
                // The version notice wins even when a headline delta exists.
                if (rules.comparesAcrossVersions) {
                    // Attempts from different versions show a notice in place of the headline.
                    VersionNotice(target = target)
                } else if (summaryDelta != null) {
                    Headline(delta = summaryDelta, verdict = rules.repVerdict(target))
                }
            }

            Strip(
                rules = rules,
                target = target,
                onScrub = { scrubbed = it },
                modifier = Modifier.padding(top = AppTheme.Spacing.md),
            )

            // Copied to a local because a delegated state var cannot be smart-cast after the null
            // check.
            val cursor = scrubbed
            // The cursor is zero-based, so cursor 0 reads as "rep 1".
            val hint = if (cursor != null) "rep ${cursor + 1} · drag to scrub" else "drag to scrub"
            SectionBand(title = "The race", detail = hint)
            CompareRaceChart(
                subjectWatts = rules.subject.repWatts.orEmpty(),
                targetWatts = target.repWatts.orEmpty(),
                cursor = scrubbed,
                onScrub = { scrubbed = it },
                repAmount = rules.repAmount,
                subjectName = rules.legendName(rules.subject),
                targetName = rules.legendName(target),
                modifier =
                    Modifier.appListBand().padding(horizontal = AppTheme.Spacing.md).padding(
                        top = AppTheme.Spacing.smPlus,
                        bottom = AppTheme.Spacing.xs,
                    ),
            )

            SectionBand(title = "Rep by rep", detail = rules.pieceShape)
            RepTable(
                rules = rules,
                target = target,
                highlighted = scrubbed,
                onScrub = { row -> scrubbed = if (scrubbed == row) null else row },
            )
        }
    }
}
