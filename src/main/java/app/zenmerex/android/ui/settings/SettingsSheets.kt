/*
 * Settings sheets here keep in-progress text in remembered local state and pass changes up only
 * through callbacks, so the caller owns saving and closing. The three text-entry sheets all render
 * through AskAndActSheet, with the private PlainField as their field. In each of them the
 * keyboard's Done key calls the same callback that closes the sheet or triggers its action.
 * BenchmarkSheet parses every keystroke with BenchmarkEntry and reports a seconds value, or a
 * clear, for the erg currently picked in its chip row. InfoSheet wraps InfoSheetBody in a
 * full-screen Dialog, and the body lays out the heading and text pairs that infoParagraphs builds
 * from the topic and the heart-rate consent flag.
 */
package app.zenmerex.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.zenmerex.android.domain.BenchmarkEntry
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.ui.shared.AlertButton
import app.zenmerex.android.ui.shared.AppAlert
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppNavigationBar
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AskAndActSheet
import app.zenmerex.android.ui.shared.ChipPicker
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.sheetWindowInsets
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Timer
import com.composables.icons.lucide.Trash2

// Sheets and small dialogs off the main Settings list: the confirmation dialog; the
// display-name and benchmark sheets; the Privacy and Diagnostics explanation sheets;
// and the delete-account sheet.

@Composable
internal fun ConfirmDialog(
    confirmation: SettingsConfirmation,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // listOfNotNull drops the cancel button when cancelTitle is null, leaving only the confirm
    // button; the confirm role becomes Destructive only when the confirmation is marked
    // destructive.
    val buttons =
        listOfNotNull(
            AlertButton(
                confirmation.confirmTitle,
                if (confirmation.destructive) AlertButton.Role.Destructive else AlertButton.Role.Default,
                onConfirm,
            ),
            confirmation.cancelTitle?.let { AlertButton(it, AlertButton.Role.Cancel, onCancel) },
        )
    // Dismissing the alert without pressing a button goes to onCancel, so it acts like cancel even
    // when no cancel button is shown.
    AppAlert(
        title = confirmation.title,
        message = confirmation.message,
        buttons = buttons,
        onDismiss = onCancel,
    )
}

/** Edits the display name; a blank name falls back to the username. */
@Composable
internal fun DisplayNameSheet(
    initial: String,
    placeholder: String,
    username: String?,
    enabled: Boolean,
    onDismiss: () -> Unit,
    /** Fires on every keystroke. Commit stays [onDismiss]. */
    onChange: (String) -> Unit = {},
) {
    // remember keeps the edited text across recompositions; initial is read only on first
    // composition, so a later change to it does not reset what the user has typed.
    var name by remember { mutableStateOf(initial) }
    // With username "sam" the footer ends "use “sam”."; with a null username it falls back to the
    // generic phrase.
    val account = username?.let { "\u201c$it\u201d" } ?: "your username"
    // The action and the dismiss route both go to onDismiss, and there is no separate save step,
    // because every keystroke has already been passed to onChange.
    AskAndActSheet(
        title = "Display name",
        footer = "How you appear on club boards and rosters. Leave it blank to use $account.",
        actionTitle = "Done",
        actionIcon = Lucide.Check,
        disabled = false,
        busy = false,
        dismissTitle = "Done",
        focusesField = true,
        errorText = null,
        note = null,
        onDismiss = onDismiss,
        action = onDismiss,
        field = {
            PlainField(
                value = name,
                onValueChange = {
                    name = it
                    onChange(it)
                },
                placeholder = placeholder,
                accessibilityLabel = "Display name",
                enabled = enabled,
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done,
                    ),
                keyboardActions = KeyboardActions(onDone = { onDismiss() }),
            )
        },
    )
}

/**
 * Edits one benchmark time per erg type, starting on state.ergType; edits are parsed on each
 * keystroke and reported through onBenchmarkChange, while onErgChange reports the picker choice.
 */
@Composable
internal fun BenchmarkSheet(
    state: SettingsState,
    onDismiss: () -> Unit,
    onErgChange: (app.zenmerex.android.domain.ErgType) -> Unit = {},
    onBenchmarkChange: (Int?, app.zenmerex.android.domain.ErgType) -> Unit = { _, _ -> },
) {
    // The time saves against the erg you are looking at, and switching erg shows that
    // erg's own time.
    var erg by remember { mutableStateOf(state.ergType) }
    // Seeded from state only on first composition, so a later change to state does not rewrite the
    // field until an erg chip is picked; formatBenchmark gives an empty field when that erg has no
    // positive time.
    var input by remember { mutableStateOf(formatBenchmark(state.benchmarkFor(state.ergType))) }
    // Done and dismiss both just close through onDismiss, since any valid time was already
    // reported while it was typed.
    AskAndActSheet(
        title = "5 km benchmark",
        footer =
            "A flat-out 5000 m is the benchmark you measure yourself against. " +
                "A dynamic target in ZenmeRex is based on your 5 km benchmark \u2014 it reads " +
                "\u201c+4 s on 5 km pace\u201d, so the same workout asks the same effort of you " +
                "whatever shape you\u2019re in. If you want to get going quickly, a 500 m test can be " +
                "rowed instead, and estimated up to a 5 km time.",
        actionTitle = "Done",
        actionIcon = Lucide.Timer,
        disabled = false,
        busy = false,
        dismissTitle = "Done",
        errorText = null,
        note = null,
        onDismiss = onDismiss,
        action = onDismiss,
        field = {
            PlainField(
                value = input,
                onValueChange = { text ->
                    input = text
                    when (val edit = BenchmarkEntry.edit(text)) {
                        is BenchmarkEntry.Edit.Set -> onBenchmarkChange(edit.seconds, erg)
                        // Clear reports null so the caller can drop the stored benchmark for the
                        // erg currently selected.
                        BenchmarkEntry.Edit.Clear -> onBenchmarkChange(null, erg)
                        // Ignore reports nothing and keeps the stored value, while the field still
                        // shows the text exactly as typed.
                        BenchmarkEntry.Edit.Ignore -> Unit
                    }
                },
                placeholder = "20:00",
                accessibilityLabel = "5 km benchmark \u00b7 ${erg.label}",
                enabled = true,
                keyboardOptions =
                    KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                keyboardActions = KeyboardActions(onDone = { onDismiss() }),
                trailing = "mm:ss",
            )
        },
        extra = {
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    "Erg",
                    style = AppTheme.Typography.subheadline,
                )
                // Every ErgType entry is offered. Picking one updates erg first, so later
                // keystrokes report against the new erg. It then replaces the field text with that
                // erg's stored time, which drops any typed text that had been ignored.
                ChipPicker(
                    options = app.zenmerex.android.domain.ErgType.entries.toList(),
                    label = { it.label },
                    selection = erg,
                    onSelectionChange = { picked ->
                        erg = picked
                        onErgChange(picked)
                        // The field now shows this erg's own benchmark.
                        input = formatBenchmark(state.benchmarkFor(picked))
                    },
                )
            }
        },
    )
}

/**
 * Asks the user to type a confirmation before deleting; the sheet itself only checks that the text
 * is not blank and hands the typed text unchanged to onDelete.
 */
@Composable
internal fun DeleteAccountSheet(
    email: String?,
    busy: Boolean,
    errorText: String?,
    onDismiss: () -> Unit,
    onDelete: (String) -> Unit,
) {
    // Starts empty each time the sheet enters composition, so nothing typed on an earlier visit
    // carries over.
    var typed by remember { mutableStateOf("") }
    // DeleteAccountConfirmation.of supplies the instruction, the placeholder and whether an email
    // is expected, all derived from email, which may be null.
    val confirmation = DeleteAccountConfirmation.of(email)
    // The Delete button stays disabled while the typed text is blank, and the field is disabled
    // while a deletion is busy.
    AskAndActSheet(
        title = "Delete account?",
        footer =
            "${confirmation.instruction} " +
                "Deleting your account erases it and everything it holds \u2014 your sessions, " +
                "workouts, personal bests, and club memberships \u2014 permanently. This cannot be " +
                "undone. If you own a club, transfer or delete it first on the website.",
        actionTitle = "Delete",
        actionIcon = Lucide.Trash2,
        disabled = typed.isBlank(),
        busy = busy,
        dismissTitle = "Cancel",
        focusesField = true,
        onDismiss = onDismiss,
        action = { onDelete(typed) },
        errorText = errorText,
        note = null,
        field = {
            PlainField(
                value = typed,
                onValueChange = { typed = it },
                placeholder = confirmation.placeholder,
                accessibilityLabel = confirmation.placeholder,
                enabled = !busy,
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType =
                            if (confirmation.isEmail) {
                                // An email keyboard when the confirmation expects an email
                                // address, otherwise an ASCII keyboard.
                                KeyboardType.Email
                            } else {
                                KeyboardType.Ascii
                            },
                        imeAction = ImeAction.Done,
                    ),
                keyboardActions = KeyboardActions(onDone = { onDelete(typed) }),
            )
        },
    )
}

/** A bare single-line text field with a placeholder and an optional trailing unit. */
@Composable
private fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    accessibilityLabel: String,
    enabled: Boolean,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    trailing: String? = null,
) {
    // The semantics contentDescription gives the field its spoken label, since PlainField draws no
    // visible label.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary),
        cursorBrush = SolidColor(AppTheme.Palette.accent),
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = accessibilityLabel },
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                // The placeholder appears only while the value is empty, drawn in the same
                // start-aligned box as the editable text.
                if (value.isEmpty()) {
                    AppText(
                        placeholder,
                        style = AppTheme.Typography.body,
                        color = AppTheme.Palette.labelTertiary,
                    )
                }
                // The decoration box must call innerTextField exactly once; it draws the editable
                // text and the cursor.
                innerTextField()
                // When set, the unit sits right-aligned in a full-width box over the same area as
                // the text, so long input can run underneath it.
                if (trailing != null) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                        AppText(
                            trailing,
                            style = AppTheme.Typography.caption2,
                            color = AppTheme.Palette.textSecondary,
                        )
                    }
                }
            }
        },
    )
}

/** The benchmark as text for the field, or empty when there is no positive benchmark. */
internal fun formatBenchmark(seconds: Int?): String {
    // Null, zero and negative seconds all return an empty string, which lets the field show its
    // placeholder; a positive value such as 1200 goes to LiveFormat.hms.
    val value = seconds?.takeIf { it > 0 } ?: return ""
    return LiveFormat.hms(value)
}

/** Labelled paragraphs explaining an info topic. */
internal fun infoParagraphs(topic: InfoTopic, hrConsented: Boolean): List<Pair<String, String>> =
    when (topic) {
        // The heart-rate paragraph is the only one that depends on hrConsented, choosing between
        // the consented and not-yet-consented wording.
        InfoTopic.Privacy ->
            listOf(
                "Public leaderboards" to
                    "Your best result for each workout, next to your display name.",
                "In your clubs" to
                    "There is no switch for a club: its members always see your results on its boards. The public switch above does not change that.",
                "Heart-rate data" to
                    if (hrConsented) {
                        "You've agreed to store heart-rate readings as part of your training history. Turn this off any time — it deletes the readings stored here and stops recording new ones. Heart rate already forwarded to Concept2 (and on to Garmin or Strava) lives in those apps; remove it there."
                    } else {
                        "Heart rate is health data, so we store it only with your explicit agreement. Until you allow it, sessions sync without their heart-rate data."
                    },
            )
        // The Diagnostics paragraphs do not vary, so hrConsented has no effect for this topic.
        InfoTopic.Diagnostics ->
            listOf(
                "What is sent" to
                    "The app's technical log of what it does with your erg — the Bluetooth link, the workout it sends, what the machine answers.",
                "What is not" to
                    "No heart rate, no email address, no sign-in code: those are removed before anything leaves your phone.",
                "How long" to "Kept for 30 days.",
            )
    }


/** Shows the topic's explanation in a full-screen dialog. */
@Composable
internal fun InfoSheet(
    topic: InfoTopic,
    hrConsented: Boolean,
    onDismiss: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the content fill the screen width, and
    // decorFitsSystemWindows = false lets it draw edge to edge, with insets applied by
    // sheetWindowInsets in the body.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        InfoSheetBody(topic, hrConsented, onDismiss)
    }
}

/**
 * Holds no state of its own; InfoSheet hosts it inside a full-screen Dialog, and its Done button
 * calls onDismiss.
 */
@Composable
internal fun InfoSheetBody(
    topic: InfoTopic,
    hrConsented: Boolean,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().appGround().sheetWindowInsets()) {
        // Any topic other than Privacy gets the Diagnostics title, which matches the two topics
        // that infoParagraphs handles.
        val title = if (topic == InfoTopic.Privacy) "Privacy" else "Diagnostics"
        AppNavigationBar(title = title, trailing = { AppBarButton("Done", onDismiss) })
        // Only this paragraph column scrolls; the navigation bar above it stays fixed.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(AppTheme.Spacing.md),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each pair is destructured into a semibold heading and a secondary-colour body, with
            // hairline spacing inside a pair and md spacing between pairs.
            infoParagraphs(topic, hrConsented).forEach { (heading, body) ->
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline), horizontalAlignment = Alignment.Start) {
                    AppText(heading, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
                    AppText(
                        body,
                        style = AppTheme.Typography.subheadline,
                        color = AppTheme.Palette.textSecondary,
                    )
                }
            }
        }
    }
}
