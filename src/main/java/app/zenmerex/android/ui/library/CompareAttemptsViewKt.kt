package app.zenmerex.android.ui.library

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.zenmerex.android.sync.WorkoutAttempt
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.needsStackedLayout
import app.zenmerex.android.ui.shared.sheetWindowInsets

/**
 * The compare flow as a full-screen dialog: the shared [CompareAttemptsView]
 * over the library surface, closing through [onDismiss] on Done.
 */
@Composable
fun CompareAttemptsSheet(
    attempt: WorkoutAttempt,
    attempts: List<WorkoutAttempt>,
    onDismiss: () -> Unit,
    initialTarget: String? = null,
) {
    // Both a dismiss request and Done close through the same onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        // Edge-to-edge full screen.
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The current version is taken from the first attempt marked current, or is empty when
        // none is.
        CompareAttemptsView(
            attempt, attempts,
            currentVersion = attempts.firstOrNull { it.isCurrent }?.version.orEmpty(),
            // The sheet fills its own surface.
            modifier = Modifier.fillMaxSize().appGround().sheetWindowInsets(),
            initialTarget = initialTarget,
            onDone = onDismiss,
        )
    }
}

/**
 * Header showing the subject and target attempts, each with its own chooser.
 */
@Composable
private fun Heads(
    rules: CompareAttempts,
    target: WorkoutAttempt,
    chooseSubject: (String) -> Unit,
    chooseTarget: (String) -> Unit,
) {
    // The subject is read from the rules, while the target is passed in separately.
    val subject = rules.subject
    // The two attempts sit side-by-side on wide surfaces and stack one
    // above the other on compact ones.
    val stacked = LocalDensity.current.needsStackedLayout
    // Side-by-side cells share the row's intrinsic minimum height.
    AdaptiveStack(
        0.dp,
        rowVerticalAlignment = Alignment.Top,
        modifier = Modifier.appListBand().then(
            if (stacked) Modifier else Modifier.height(IntrinsicSize.Min)
        ),
    ) {
        // Subject comes first so it leads on the left or top. Each side gets its own palette,
        // subtitle, candidate list and chooser. The date is blanked when the side's name already
        // is its date, so it isn't shown twice. Cells fill height only in the row, where the
        // intrinsic height bounds them.
        listOf(
            Triple(true, subject, "Compare from"),
            Triple(false, target, "Compare against"),
        ).forEach { (isSubject, attempt, label) ->
            HeadCell(
                rules = rules,
                palette = if (isSubject) AppTheme.Palette.compareThis else AppTheme.Palette.compareBest,
                sideName = rules.sideName(attempt),
                dateText = if (rules.isNamedByDate(attempt)) "" else rules.dateText(attempt),
                score = rules.score(attempt),
                subtitle = if (isSubject) rules.subtitle(attempt) else rules.targetSubtitle(attempt),
                isSubject = isSubject,
                candidates = if (isSubject) rules.orderedSubjectCandidates else rules.orderedCandidates,
                attempt = attempt,
                label = label,
                onChoose = if (isSubject) chooseSubject else chooseTarget,
                modifier = Modifier.flexible().then(
                    if (stacked) Modifier else Modifier.fillMaxHeight(),
                ),
            )
        }
    }
}
