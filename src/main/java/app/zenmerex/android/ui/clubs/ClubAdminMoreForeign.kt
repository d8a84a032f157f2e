/*
 * Club admin Compose screens: a club-rename text field with its save helper, a time-zone picker,
 * an invite list with a withdraw confirmation, and a sheet that edits a series' name and
 * description. Each screen keeps its own `remember`ed state and reaches the server through a
 * `SyncClient`, either directly in a coroutine scope or through the admin runner from
 * `rememberAdminRunner`, whose chrome is drawn after the content. A null client, or preview rows,
 * leaves the screens drawable without sending any requests. The invite list refetches by bumping a
 * `reload` counter that keys its `LaunchedEffect`.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.appBandedRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import java.time.ZoneId
import java.util.UUID
import androidx.compose.runtime.LaunchedEffect
import app.zenmerex.android.sync.ClubInviteRow
import java.time.Instant
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.rememberCoroutineScope

/** The catalog of zones offered for a club. */
val knownClubZones: List<String> by lazy { AppLaunchFlags.stringArray("--clubZones") ?: TimeZoneChooser.knownZones }
/**
 * The rename field and the save helper share one `MutableState`, so a keystroke written through
 * the two-argument overload is what the next read returns.
 */
private fun clubRenameSheetName(nameState: MutableState<String>): String = nameState.value
private fun clubRenameSheetName(nameState: MutableState<String>, v: String) {
    nameState.value = v
}
/**
 * Saves a new club name from the caller's already trimmed text; busy and failure are written into
 * the caller's states, so the sheet shows progress and errors without owning this coroutine.
 */
private fun clubRenameSheetRename(
    client: SyncClient,
    trimmed: String,
    current: String,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    failureState: MutableState<String?>,
    clubId: UUID,
    onRenamed: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Blank or unchanged text sends nothing and just closes; for example, current "Rowers" and
    // trimmed "Rowers" dismiss at once.
    if (trimmed.isEmpty() || trimmed == current) {
        onDismiss()
    } else {
        scope.launch {
            busyState.value = true
            client.updateClub(clubId, trimmed)
                .onSuccess { json ->
                    busyState.value = false
                    // A reply without a `name` field falls back to the trimmed text; `onRenamed`
                    // runs before `onDismiss`, so the new name is handed over before the sheet
                    // goes.
                    onRenamed(json["name"]?.jsonPrimitive?.content ?: trimmed)
                    onDismiss()
                }
                .onFailure { e ->
                    failureState.value = e.message ?: "Couldn't save"
                    // Busy is cleared only after the message is set, so the sheet stays open,
                    // enabled again, with the error showing.
                    busyState.value = false
                }
        }
    }
}

/**
 * A single-line, word-capitalised name field; the keyboard's Done key is its only way to save, and
 * it uses the `trimmed` value passed in by the latest composition.
 */
@Composable
private fun clubRenameSheetContent(
    client: SyncClient,
    trimmed: String,
    current: String,
    scope: CoroutineScope,
    clubId: UUID,
    onRenamed: (String) -> Unit,
    onDismiss: () -> Unit,
    nameState: MutableState<String>,
    busyState: MutableState<Boolean>,
    failureState: MutableState<String?>
) {
    BasicTextField(
        value = clubRenameSheetName(nameState),
        onValueChange = { clubRenameSheetName(nameState, it) },
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Club name" },
        textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = {
            clubRenameSheetRename(client, trimmed, current, scope, busyState, failureState, clubId, onRenamed, onDismiss)
        }),
        singleLine = true,
        cursorBrush = SolidColor(AppTheme.Palette.accent),
    )
}

/** Club time-zone: search-filtered zone list, current time zone highlighted. */
@Composable
internal fun ClubTimeZoneView(
    clubId: UUID,
    clubName: String,
    current: String,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
    zones: List<String> = knownClubZones,
) {
    // The runner carries out the save off the tap; `AdminRunnerChrome` at the end draws its state
    // for this club.
    val runner = rememberAdminRunner()
    var query by remember { mutableStateOf("") }
    // `chosen` holds the last tapped zone, so the highlight moves as soon as the zone is tapped,
    // before `current` is refreshed by the caller.
    var chosen by remember { mutableStateOf<String?>(null) }
    val shownCurrent = chosen ?: current
    // The filtered list is recomputed from `query` on every recomposition.
    val shown = filterZones(zones, query)
    LazyColumn(modifier = modifier.appBandedList()) {
        item {
            StyledTextField(
                text = query,
                onValueChange = { query = it },
                label = "Search", singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(12.dp),
            )
        }
        // An empty filter result shows one message row in place of the list.
        if (shown.isEmpty()) {
            item { Text("No matching time zones.", style = AppTheme.Typography.secondary, modifier = Modifier.padding(24.dp)) }
        } else {
            items(shown) { zone ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable {
                            chosen = zone
                            // If `ZoneId.of` rejects the name, the tap only moves the highlight
                            // and no update is sent.
                            val parsed = runCatching { ZoneId.of(zone) }.getOrNull() ?: return@clickable
                            // With a null client the update is skipped, but `onChanged` still
                            // runs.
                            runner.run { client?.updateClubTimeZone(clubId, parsed); onChanged() }
                        }
                        .appBandedRow().padding(start = 16.dp, end = 16.dp, top = 13.dp, bottom = 13.dp),
                ) {
                    Text(text = zone, style = AppTheme.Typography.dark, color = if (zone == shownCurrent) AppTheme.Palette.accent else AppTheme.Palette.textPrimary)
                }
            }
        }
    }
    AdminRunnerChrome(runner, clubName)
}

// Club invites: loads the invites, lists them and asks before withdrawing one.
@Composable
fun ClubInvitesView(
    clubId: UUID,
    clubName: String,
    modifier: Modifier = Modifier,
    autoApprove: Boolean = false,
    client: SyncClient? = null,
    previewInvites: List<ClubInviteRow>? = null,
    now: Instant = Instant.now(),
) {
    // `invites` and `loaded` are keyed by `clubId`, so switching clubs starts from an empty,
    // unloaded list.
    val runner = rememberAdminRunner()
    var invites by remember(clubId) { mutableStateOf<List<ClubInviteRow>>(emptyList()) }
    var loaded by remember(clubId) { mutableStateOf(false) }
    var confirmInviteToWithdraw by remember { mutableStateOf<ClubInviteRow?>(null) }
    // Bumped after each create or withdraw; as a key of the effect below, each bump refetches the
    // list.
    var reload by remember { mutableStateOf(0) }
    val shown = previewInvites ?: invites
    // Used here only for its `share` call when an invite link is sent.
    val s = ClubSchedule.of(clubId = clubId, schedule = null)

    // A failed fetch keeps the current list.
    LaunchedEffect(clubId, reload) {
        // With no client, or with preview rows, nothing is fetched and `loaded` stays false.
        if (client == null || previewInvites != null) return@LaunchedEffect
        invites = runCatching { client.fetchClubInvites(clubId) }.getOrDefault(invites)
        // `loaded` turns true even after a failed fetch, so the empty state changes from "Loading
        // invites…" to "No invites yet".
        loaded = true
    }
    LazyColumn(modifier = modifier.appBandedList()) {
        // The notice is shown only when the club approves join requests on its own.
        if (autoApprove) {
            item {
                ClubNotice(
                    "Invites waive approval",
                    "Anyone signing up with one of these links is added instantly, and the club is emailed. This spares a matching invite over popping.",
                    ClubPalette.amber,
                )
            }
        }
        when {
            // The create action is offered only with a client; after a successful create, the
            // `reload` bump refetches the list.
            shown.isEmpty() -> item {
                ClubEmpty(
                    glyph = "✉",
                    title = if (loaded) "No invites yet" else "Loading invites…",
                    detail = "Send a link by email or copy one to paste in a chat. Links expire in a week.",
                    tint = ClubPalette.slate,
                    action = if (client == null) null else EmptyAction("Create invite") {
                        clubFiredBlocking(runner, { client.createClubInvite(clubId) }) { reload += 1 }
                    },
                    highlight = loaded && previewInvites == null,
                )
            }
            else -> {
                item {
                    // The count covers every row shown, spent ones included; those are tinted
                    // amber below.
                    ClubSectionHeader("${shown.size} active")
                }
                // Keyed by invite id, so rows keep their identity across reloads.
                items(shown, key = { it.id.toString() }) { invite ->
                    val labels = ClubInviteRules.labels(invite, now)
                    ClubInviteRow(
                        token = invite.token,
                        labels = labels,
                        tone = if (ClubInviteRules.isSpent(invite, now)) ClubPalette.amber else ClubPalette.slate,
                        canCopy = client != null,
                        canRevoke = client != null,
                        onCopy = { client?.copyInviteLink(invite.token) },
                        onShare = {
                            val link = client?.inviteUrl(invite.token) ?: return@ClubInviteRow
                            s.share(
                                link = link,
                                recipient = null,
                                headline = "Club invite",
                                message = "Tap to join: ${labels.joinToString(" · ")}",
                            )
                        },
                        onRevoke = { confirmInviteToWithdraw = invite },
                    )
                }
                item {
                    ClubSectionHeader("Issue a link")
                    // Same create-and-reload path as the empty state's action, shown under the
                    // list.
                    ClubCta.Fill(
                        label = "Issue an invite link",
                        glyph = "✉",
                        hint = "Sign-up link",
                        detail = "Anyone with it may sign up, then waits for your approval (Membership review). Share it privately. Links expire in a week.",
                        color = ClubPalette.ink,
                        onClick = {
                            client?.let { c -> clubFiredBlocking(runner, { c.createClubInvite(clubId) }) { reload += 1 } }
                        },
                    )
                }
            }
        }
    }
    // The dialog shows while an invite is picked; confirming clears the pick first, so the dialog
    // closes, and then revokes the invite and reloads the list on success.
    confirmInviteToWithdraw?.let { invite ->
        ClubAlert(
            "Withdraw this invite?",
            "The link stops working. Anyone who already joined with it stays a member.",
            "Withdraw",
            onDismiss = { confirmInviteToWithdraw = null },
            onConfirm = {
                confirmInviteToWithdraw = null
                clubFiredBlocking(runner, { client!!.revokeClubInvite(clubId, invite.id) }) {
                    reload += 1
                }
            },
            destructive = true,
        )
    }
    AdminRunnerChrome(runner, clubName)
}

/**
 * Returns a copy of the series with the edited name and description applied;
 * a blank description is stored as null.
 */
private fun app.zenmerex.android.sync.SeriesSummary.applying(name: String, description: String): app.zenmerex.android.sync.SeriesSummary =
    copy(name = name, description = description.ifBlank { null }, updatedAt = java.time.Instant.now())

/**
 * Edit a series' name and optional description. Save stays disabled
 * until either field differs from the stored series.
 */
@Composable
fun SeriesDetailsSheet(
    clubId: java.util.UUID,
    series: app.zenmerex.android.sync.SeriesSummary,
    client: app.zenmerex.android.sync.SyncClient?,
    onDismiss: () -> Unit,
    onSaved: suspend (app.zenmerex.android.sync.SeriesSummary) -> Unit = {},
    embedded: Boolean = false,
) {
    // States are remembered without a key, so they are seeded from `series` only on first
    // composition.
    val nameState = remember { mutableStateOf(series.name) }
    val descState = remember { mutableStateOf(series.description ?: "") }
    val busySave = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val trimmed = nameState.value.trim()
    // The name is compared trimmed and the description untrimmed: "Winter " against a stored
    // "Winter" counts as unchanged, while a description of " " against none counts as changed.
    val changed = trimmed != series.name || descState.value != (series.description ?: "")
    // Wraps the form body in `EditFormSheetShell`; saving needs a non-empty name and some change.
    val sheet: @Composable (@Composable () -> Unit) -> Unit = { body ->
        val canSave = trimmed.isNotEmpty() && changed
        val save: () -> Unit = save@{
            // With no client the save does nothing, and busy is never set.
            val syncClient = client ?: return@save
            busySave.value = true
            error.value = null
            // On success the server's copy is overlaid with the edited name and description, with
            // `updatedAt` set to now, and handed to `onSaved` before busy clears; the sheet is not
            // closed here.
            scope.launch {
                runCatching {
                    // A blank description is sent as null, matching how `applying` stores it.
                    syncClient.updateSeries(
                        clubId = clubId,
                        seriesId = series.id,
                        name = trimmed,
                        description = descState.value.ifBlank { null },
                    )
                }.fold(
                    onSuccess = { updated ->
                        val merged = updated.applying(trimmed, descState.value)
                        onSaved(merged)
                        busySave.value = false
                    },
                    onFailure = { t ->
                        error.value = t.message ?: "Couldn't save."
                        busySave.value = false
                    },
                )
            }
        }
        EditFormSheetShell(
            embedded = embedded,
            title = "Series",
            canSave = canSave,
            isSaving = busySave.value,
            errorMessage = error.value,
            onCancel = onDismiss,
            onSave = save,
        ) {
            body()
        }
    }
    // The body is two fields bound to the states above: a single-line name field and a multi-line
    // description field.
    sheet {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            SheetTextField(
                nameState.value, { nameState.value = it },
                prompt = "Name", label = "Series name",
                singleLine = true,
                capitalization = KeyboardCapitalization.Words,
            )
            SheetTextField(
                descState.value, { descState.value = it },
                prompt = "Description (optional)",
                label = "Series description",
                singleLine = false,
            )
        }
    }
}
