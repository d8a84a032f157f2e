/*
 * Shows an inbound shared workout and runs the full-window modal that loads it, adds it to the
 * athlete's workouts, and handles sign-in. SharedWorkoutPresenter keeps all its per-link state
 * keyed on the target, hands the outcome state to loadSharedWorkout from an effect, and passes
 * plain values and callbacks down to SharedWorkoutSheet. SharedWorkoutSheet switches on the
 * outcome, and the loaded case converts the payload with asTemplate so the estimate, interval bar
 * and plan table all work from a WorkoutTemplate. Adding goes through addToMine in the presenter,
 * and a successful sign-in bumps a counter that re-runs the load.
 */
package app.zenmerex.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.domain.estimateLabel
import app.zenmerex.android.sync.SharedWorkout
import app.zenmerex.android.ui.account.SignInActions
import app.zenmerex.android.ui.account.SignInPrompt
import app.zenmerex.android.ui.account.SignInSheet
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppNavigationBar
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.LocalInk
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.WorkoutDescriptionText
import app.zenmerex.android.ui.shared.WorkoutPlanTable
import app.zenmerex.android.ui.shared.WorkoutTitleLine
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.buttonLabelStyle
import app.zenmerex.android.ui.shared.pointSize
import app.zenmerex.android.ui.shared.sheetWindowInsets
import com.composables.icons.lucide.CircleCheck
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Lucide
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.UUID

/**
 * Passed to SignInPrompt only in the SignedOut branch below.
 */
private const val SIGNED_OUT_MESSAGE = "Sign in to open a shared workout."

/**
 * The sheet body for an inbound shared workout. The caller owns the
 * navigation bar and the Done action.
 *
 * @param pb5kSeconds the athlete's 5K PB for the shared workout's erg type,
 *   or null when unknown.
 */
@Composable
fun SharedWorkoutSheet(
    outcome: SharedWorkoutOutcome,
    modifier: Modifier = Modifier,
    pb5kSeconds: Int? = null,
    adding: Boolean = false,
    added: Boolean = false,
    errorMessage: String? = null,
    onAdd: () -> Unit = {},
    onSignIn: (() -> Unit)? = null,
) {
    // Centred so the Loading spinner and the Failed empty state sit mid-screen; the SignedOut
    // branch wraps its prompt in its own full-size box to undo this.
    Box(
        modifier = modifier.fillMaxSize().appGround(),
        contentAlignment = Alignment.Center,
    ) {
        // Loading and SignedOut carry no data and are matched as objects, while Loaded and Failed
        // are matched by type to read their payload or message.
        when (outcome) {
            SharedWorkoutOutcome.Loading -> Spinner()

            is SharedWorkoutOutcome.Loaded -> Content(
                shared = outcome.shared,
                pb5kSeconds = pb5kSeconds,
                adding = adding,
                added = added,
                errorMessage = errorMessage,
                onAdd = onAdd,
            )

            // The inner box fills the parent, so TopStart overrides the outer centring and the
            // prompt sits top-left with padding; a null onSignIn is forwarded unchanged.
            SharedWorkoutOutcome.SignedOut ->
                Box(
                    modifier = Modifier.fillMaxSize().padding(AppTheme.Spacing.md),
                    contentAlignment = Alignment.TopStart,
                ) {
                    SignInPrompt(message = SIGNED_OUT_MESSAGE, onSignIn = onSignIn)
                }

            is SharedWorkoutOutcome.Failed ->
                EmptyStateView(
                    icon = Lucide.Link,
                    title = "Couldn't open that link",
                    message = outcome.message,
                )
        }
    }
}

/** The loaded workout — hero, plan preview, and the add button. */
@Composable
private fun Content(
    shared: SharedWorkout,
    pb5kSeconds: Int?,
    adding: Boolean,
    added: Boolean,
    errorMessage: String?,
    onAdd: () -> Unit,
) {
    // Recomputed on every recomposition of Content, so each pass builds a fresh template with a
    // new random id, while title, owner and description are still read straight from shared.
    val template = shared.asTemplate()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // The shared title block — the owner's description always shown.
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
            // A null PB is passed through to estimateLabel unchanged.
            WorkoutTitleLine(shared.title, template.estimateLabel(pb5kSeconds))
            // With no blocks there is nothing to draw, so the bar is left out rather than shown
            // empty.
            if (template.blocks.isNotEmpty()) {
                IntervalBarView(template, pb5kSeconds)
            }
            val ownerName = shared.ownerName
            // Both a null and an empty owner name skip the attribution line.
            if (!ownerName.isNullOrEmpty()) {
                AppText(
                    "Shared by $ownerName",
                    style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary,
                )
            }
            WorkoutDescriptionText(shared.description)
        }
        WorkoutPlanTable(template, pb5kSeconds = pb5kSeconds)

        // Once either flag is true the add button disappears; when both are true, added wins, so a
        // workout added in this session reads "Added to your workouts".
        if (shared.alreadyMine || added) {
            AlreadyHeld(if (added) "Added to your workouts" else "Already in your workouts")
        } else {
            // Disabled while a request is in flight; addToMine also checks adding, so a tap cannot
            // start a second request.
            AppButton(
                onClick = onAdd,
                variant = ButtonVariant.Primary,
                size = ButtonSize.Big,
                fullWidth = true,
                enabled = !adding,
            ) {
                // The spinner takes the current ink and the body text's point size at the current
                // density in place of the label text.
                if (adding) {
                    Spinner(LocalInk.current, AppTheme.Typography.body.pointSize(LocalDensity.current))
                } else {
                    AppText("Add to my workouts", style = buttonLabelStyle)
                }
            }
        }
        // Shown under the button or the check-mark row; a null message renders nothing.
        errorMessage?.let {
            AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.error)
        }
    }
}

/**
 * Check-mark row that replaces the add button; the icon and text share the semibold subheadline
 * style and the secondary colour, so they read as one label.
 */
@Composable
private fun AlreadyHeld(text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
    ) {
        AppIcon(
            Lucide.CircleCheck,
            contentDescription = null,
            tint = AppTheme.Palette.textSecondary,
            font = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
        )
        AppText(
            text,
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.textSecondary,
        )
    }
}

/**
 * Builds a transient [WorkoutTemplate] from a shared payload so the interval
 * bar and plan preview reuse the same block math as saved workouts. The id
 * and timestamps are placeholders.
 */
fun SharedWorkout.asTemplate(): WorkoutTemplate =
    WorkoutTemplate(
        id = UUID.randomUUID(),
        title = title,
        blocks = blocks,
        createdAt = Instant.EPOCH,
        updatedAt = Instant.EPOCH,
        restMode = restMode,
        ergType = ergType,
        description = description,
    )

/**
 * The inbound-link modal: classifies [target] into a [SharedWorkoutOutcome],
 * loads it through [fetch], and drives the add and sign-in flows inside a
 * full-window [Dialog].
 *
 * [pb5kSeconds] resolves the athlete's 5K PB for a workout's type (null when
 * unknown) so the hero shows a fitness-scaled estimate.
 * After a successful sign-in the workout is loaded again and [onSignedIn] is
 * called.
 *
 * [signIn] and [backendUrl] are handed to the sign-in sheet.
 */
@Composable
fun SharedWorkoutPresenter(
    target: SharedLinkTarget,
    fetch: suspend (String) -> SharedWorkout,
    onAdd: suspend (String) -> Unit,
    pb5kSeconds: (ErgType) -> Int?,
    signIn: SignInActions,
    backendUrl: String,
    onDismiss: () -> Unit,
    onSignedIn: () -> Unit = {},
) {
    // Full-window dialog: the platform width is off and the decor does not fit system windows, so
    // the inner column handles insets through sheetWindowInsets; a dismiss request calls the same
    // onDismiss as Done.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Held as a MutableState object, not a delegate, because it is handed to loadSharedWorkout
        // to write into. A Workout target starts in Loading, and an Elsewhere target starts
        // straight in Failed with the target's message.
        val outcomeState = remember(target) {
            mutableStateOf<SharedWorkoutOutcome>(
                when (target) {
                    is SharedLinkTarget.Workout -> SharedWorkoutOutcome.Loading
                    is SharedLinkTarget.Elsewhere -> SharedWorkoutOutcome.Failed(target.message)
                },
            )
        }
        val outcome by outcomeState
        // This and the flags below are keyed on target, so a new link resets adding, added, the
        // error and the sign-in sheet.
        var adding by remember(target) { mutableStateOf(false) }
        var added by remember(target) { mutableStateOf(false) }
        var errorMessage by remember(target) { mutableStateOf<String?>(null) }
        var showingSignIn by remember(target) { mutableStateOf(false) }
        // A counter the sign-in sheet bumps on success, so the load effect
        // re-fires.
        var loads by remember(target) { mutableIntStateOf(0) }
        // Tied to the dialog's composition, so an add still running when the dialog leaves the
        // composition is cancelled with it.
        val scope = rememberCoroutineScope()

        // Fetch the link whenever the target changes or a sign-in completes.
        LaunchedEffect(target, loads) {
            // Changing either key cancels the running load and starts a new one; for example,
            // loads going from 0 to 1 after sign-in reloads the same target.
            loadSharedWorkout(target, fetch, outcomeState)
        }

        // Returns without doing anything for an Elsewhere target, a Workout with no code, or while
        // an add is already running.
        fun addToMine() {
            val workout = target as? SharedLinkTarget.Workout ?: return
            val code = workout.code ?: return
            if (adding) return
            // Set before launching so that a second call arriving before the coroutine runs hits
            // the adding guard.
            adding = true
            errorMessage = null
            scope.launch {
                try {
                    // On success, added hides the button; any exception becomes one fixed message
                    // and is not rethrown; finally clears adding on both paths.
                    onAdd(code)
                    added = true
                } catch (e: Exception) {
                    errorMessage = "Couldn't add the workout. Try again."
                } finally {
                    adding = false
                }
            }
        }

        // The navigation bar keeps its own height, and the sheet's weight(1f) gives it the rest of
        // the window.
        Column(
            modifier = Modifier.fillMaxSize().appGround().sheetWindowInsets(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppNavigationBar(
                title = "Shared workout",
                trailing = {
                    AppBarButton("Done", onClick = onDismiss)
                },
            )
            // The PB lookup runs only once the workout has loaded, using that workout's erg type;
            // in every other state the sheet gets null.
            SharedWorkoutSheet(
                outcome = outcome,
                modifier = Modifier.weight(1f),
                pb5kSeconds = (outcome as? SharedWorkoutOutcome.Loaded)?.let { pb5kSeconds(it.shared.ergType) },
                adding = adding,
                added = added,
                errorMessage = errorMessage,
                onAdd = ::addToMine,
                onSignIn = { showingSignIn = true },
            )
        }

        // Composed over the dialog content once the signed-out prompt's sign-in action sets
        // showingSignIn.
        if (showingSignIn) {
            // Dismissing without signing in only hides the sheet; loads stays the same, so the
            // signed-out prompt remains.
            SignInSheet(
                actions = signIn,
                backendUrl = backendUrl,
                onDismiss = { showingSignIn = false },
                // Close the sign-in sheet, then re-run the load so the page
                // flips out of the signed-out prompt.
                onSignedIn = {
                    showingSignIn = false
                    loads++
                    onSignedIn()
                },
            )
        }
    }
}
