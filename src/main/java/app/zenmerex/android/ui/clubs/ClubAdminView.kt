/*
 * Shows a club's settings screen and runs each settings change against the server. ClubAdminView
 * keeps per-club state (the fetched detail, a first-load failure flag, the last erg change) plus a
 * refresh counter. A LaunchedEffect keyed on the club, the counter and the client fetches the
 * detail, and reload refetches by bumping that counter. clubAdminItems draws the rows from the
 * detail. Each change goes through the admin runner, with one SyncClient call as the action and,
 * for most of them, reloadThenNotify as the follow-up. The rename sheet, the new-code alert and
 * the delete alert open from boolean states that the rows set.
 */
package app.zenmerex.android.ui.clubs

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubErgResult
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.ui.shared.AppMenuChip
import app.zenmerex.android.ui.shared.AppMenuChipSize
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppToggle
import app.zenmerex.android.ui.shared.ClubImages
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import com.composables.icons.lucide.Earth
import com.composables.icons.lucide.ExternalLink
import com.composables.icons.lucide.History
import com.composables.icons.lucide.ImageOff
import com.composables.icons.lucide.ImagePlus
import com.composables.icons.lucide.KeyRound
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Palette
import com.composables.icons.lucide.PenLine
import com.composables.icons.lucide.Trash2
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The club's settings: its name, picture, colour, time zone and erg; how people join (the join
 * policy and the club code); the history of changes, the settings on the web, and deleting the
 * club (owner only). The club's detail is fetched once per club and again after each change.
 */
@Composable
fun ClubAdminView(
    clubId: UUID,
    clubName: String,
    client: SyncClient?,
    modifier: Modifier = Modifier,
    /** The club's colour as the caller knows it, used until the detail arrives. */
    brandColour: String? = null,
    onNavigate: (ClubAdminDestination) -> Unit = {},
    onDeleted: () -> Unit = {},
    onChanged: suspend () -> Unit = {},
    previewDetail: ClubDetail? = null,
) {
    // The runner's busy flag disables most rows while an action runs, and the same runner is
    // handed to AdminRunnerChrome at the end.
    val runner = rememberAdminRunner()
    // Captured here so the picker's upload can read the chosen file and openOnTheWeb can start the
    // browser.
    val context = LocalContext.current
    // Keyed on clubId, so another club starts with no detail and loads again.
    val detail = remember(clubId) { mutableStateOf<ClubDetail?>(null) }
    // Set to true only when the very first fetch for this club fails, which swaps "Loading…" for
    // the failure line.
    val failed = remember(clubId) { mutableStateOf(false) }
    // Its value means nothing in itself; only a change matters, because it is a key of the effect
    // below. For example, going from 0 to 1 restarts the fetch. It has no clubId key, so it keeps
    // counting across clubs.
    val refreshes = remember { mutableStateOf(0) }
    // These three flags open the rename sheet, the new-code alert and the delete alert below. They
    // are remembered without a key, so they keep their value if clubId changes.
    val renaming = remember { mutableStateOf(false) }
    val confirmsCode = remember { mutableStateOf(false) }
    val confirmsDelete = remember { mutableStateOf(false) }
    // Holds the last setClubErg result, which ergChangeLine turns into the erg row's caption; a
    // new club starts with none.
    val lastErgChange = remember(clubId) { mutableStateOf<ClubErgResult?>(null) }
    // Bumping the counter refetches the detail below.
    val reload: suspend () -> Unit = remember { { bumpRefreshCount(refreshes) } }

    // A change to any key cancels the running fetch and starts a new one. That happens after a
    // reload bump, a club change or a client arriving.
    LaunchedEffect(clubId, refreshes.value, client) {
        // Without a client nothing is fetched and failed stays false, so the screen keeps showing
        // "Loading…".
        val c = client ?: return@LaunchedEffect
        // A preview detail is drawn as is and never fetched or recorded.
        if (previewDetail != null) return@LaunchedEffect
        // A failed refetch keeps the detail shown; only a first load that fails says so.
        runCatching { c.fetchClubDetail(clubId) }
            .onSuccess {
                // A successful refetch also clears a failure left by an earlier first load.
                detail.value = it
                failed.value = false
                // The other club screens read these through the club's id.
                ClubZones.record(it.timeZone, clubId)
                ClubErgs.record(it.ergType, clubId)
                ClubImages.record(it.imageVersion, clubId)
            }
            .onFailure { if (detail.value == null) failed.value = true }
    }

    // GetContent hands back null when the user leaves the picker without choosing, and then
    // nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val c = client ?: return@rememberLauncherForActivityResult
        if (uri == null) return@rememberLauncherForActivityResult
        // The follow-up refetches the detail, so hasImage and the picture row's label update after
        // the upload.
        runner.run({ uploadClubPicture(c, clubId, context, uri) }) { reloadThenNotify(reload, onChanged) }
    }

    // The preview detail, when given, wins over anything fetched.
    val shown = previewDetail ?: detail.value
    LazyColumn(modifier = modifier.appBandedList()) {
        clubPageHead {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
                AppText(
                    text = shown?.name ?: clubName,
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.inkMuted,
                )
                AppText(text = "Club settings", style = AppTheme.Typography.pageTitle)
            }
        }
        // Until a detail exists only one status row is shown, and none of the settings rows
        // appear.
        if (shown == null) {
            bandedPlainRow("loading") {
                InsetText(if (failed.value) "Couldn’t load the club’s settings." else "Loading…")
            }
        } else {
            // The flag states are passed down so that rows can open the sheet and alerts that this
            // function draws below the list.
            clubAdminItems(
                shown, brandColour, runner, client, clubId, renaming, confirmsCode, confirmsDelete,
                lastErgChange, reload, onChanged, onNavigate,
                onPickPicture = { picker.launch("image/*") },
                onRemovePicture = {
                    val c = client ?: return@clubAdminItems
                    runner.run({ clearClubImage(c, clubId) }) { reloadThenNotifyAfterClear(reload, onChanged) }
                },
                onOpenWeb = {
                    val c = client ?: return@clubAdminItems
                    runner.run({ openOnTheWeb(c, context, clubId) })
                },
            )
        }
    }

    // The sheet's own rename ends in the same refetch and onChanged as the other changes.
    if (renaming.value) {
        ClubRenameSheet(
            clubId = clubId,
            current = shown?.name ?: clubName,
            client = client,
            onDismiss = { renaming.value = false },
            onRenamed = { reloadThenNotify(reload, onChanged) },
        )
    }
    // The flag is cleared before the client check, so the alert closes even when there is no
    // client to call.
    if (confirmsCode.value) {
        ClubAlert(
            title = "Make a new club code?",
            message = "The old code stops working. Members who joined with it stay.",
            confirmTitle = "New code",
            onCancel = { confirmsCode.value = false },
            onConfirm = {
                confirmsCode.value = false
                val c = client ?: return@ClubAlert
                runner.run({ regenerateClubCode(c, clubId) }) { reloadThenNotify(reload, onChanged) }
            },
        )
    }
    // Deleting ends in onDeleted rather than a refetch, since the club no longer exists to fetch.
    if (confirmsDelete.value) {
        ClubAlert(
            title = "Delete ${shown?.name ?: clubName}?",
            message = "The club, its workouts, series and boards go for good. Members keep their own sessions.",
            confirmTitle = "Delete",
            onCancel = { confirmsDelete.value = false },
            onConfirm = {
                confirmsDelete.value = false
                val c = client ?: return@ClubAlert
                runner.run({ deleteClub(c, clubId) }) { notifyDeleted(onDeleted) }
            },
            destructive = true,
        )
    }
    // Given the same name fallback as the header, so the chrome names the club before its detail
    // arrives.
    AdminRunnerChrome(runner, shown?.name ?: clubName)
}

// The settings rows, band by band.
private fun androidx.compose.foundation.lazy.LazyListScope.clubAdminItems(
    d: ClubDetail,
    brandColour: String?,
    runner: AdminRunner,
    client: SyncClient?,
    clubId: UUID,
    renaming: MutableState<Boolean>,
    confirmsCode: MutableState<Boolean>,
    confirmsDelete: MutableState<Boolean>,
    lastErgChange: MutableState<ClubErgResult?>,
    reload: suspend () -> Unit,
    onChanged: suspend () -> Unit,
    onNavigate: (ClubAdminDestination) -> Unit,
    onPickPicture: () -> Unit,
    onRemovePicture: () -> Unit,
    onOpenWeb: () -> Unit,
) {
    // ── The club ─────────────────────────────────────────────────────
    menuHeader("The club", key = "band-club")
    // leadingRule is set only on the first row of each band: name, join-policy and history.
    bandedRow("name", leadingRule = true) {
        ClubSettingRow("Name", Lucide.PenLine, { renaming.value = true }, value = d.name, enabled = !runner.busy)
    }
    // The label switches between adding and changing, depending on whether the detail reports a
    // picture.
    bandedRow("picture") {
        ClubSettingRow(
            if (d.hasImage) "Change the picture" else "Add a picture",
            Lucide.ImagePlus,
            onPickPicture,
            detail = "A square photo or logo; it is cropped to a circle.",
            accessory = ClubRowAccessory.None,
            enabled = !runner.busy,
        )
    }
    // The remove row appears only when there is a picture to remove.
    if (d.hasImage) {
        bandedRow("picture-remove") {
            ClubSettingRow("Remove the picture", Lucide.ImageOff, onRemovePicture, accessory = ClubRowAccessory.None, enabled = !runner.busy)
        }
    }
    bandedRow("colour") {
        // The fetched colour wins over the caller's. For the value shown, "#0b4da2" matches
        // "#0B4DA2" case-insensitively and shows "Navy". An unlisted "#123456" shows as itself,
        // and null from both sources shows "None".
        val colour = d.brandColour ?: brandColour
        ClubSettingRow(
            "Colour",
            Lucide.Palette,
            { onNavigate(ClubAdminDestination.Colour(colour)) },
            value = clubColours.firstOrNull { it.second.equals(colour, ignoreCase = true) }?.first ?: colour ?: "None",
            enabled = !runner.busy,
        )
    }
    bandedRow("time-zone") {
        // Underscores in the zone id are shown as spaces, so "America/New_York" reads "America/New
        // York". The destination gets the raw id.
        ClubSettingRow(
            "Time zone",
            Lucide.Earth,
            { onNavigate(ClubAdminDestination.TimeZone(d.timeZone)) },
            value = d.timeZone.replace('_', ' '),
            enabled = !runner.busy,
        )
    }
    // The caption reports the conversion from the last erg change on this screen, and otherwise
    // gives the standing description.
    bandedRow("erg") {
        Row(
            modifier = Modifier.clubMenuRow(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
                AppText("Erg", style = AppTheme.Typography.subheadline)
                AppText(
                    ergChangeLine(lastErgChange.value) ?: "What the club's workouts are rowed on.",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
            AppMenuChip(
                options = ErgChoice.entries,
                optionLabel = { it.label },
                selection = ErgChoice.of(d.ergType),
                onSelect = { choice ->
                    val c = client ?: return@AppMenuChip
                    if (choice == ErgChoice.of(d.ergType)) return@AppMenuChip
                    runner.run({ setClubErgAndUpdate(c, clubId, choice, lastErgChange) }) {
                        // Recorded at once, ahead of the refetch, which records the erg again once
                        // the new detail arrives.
                        ClubErgs.record(choice.erg, clubId)
                        reloadThenNotify(reload, onChanged)
                    }
                },
                accessibilityName = "Erg",
                size = AppMenuChipSize.Compact,
                enabled = !runner.busy,
            )
        }
    }

    // ── Joining ──────────────────────────────────────────────────────
    menuHeader("Joining", key = "band-joining")
    // The toggle's checked state comes from the detail, so after a tap it shows the new policy
    // only once the refetched detail arrives.
    bandedRow("join-policy", leadingRule = true) {
        Row(
            modifier = Modifier.clubMenuRow(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
                AppText("Let people in without asking", style = AppTheme.Typography.subheadline)
                AppText(
                    if (d.autoApproveRequests) "Anyone with the code or the club's link joins at once."
                    else "You approve each request to join.",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
            AppToggle(
                checked = d.autoApproveRequests,
                onCheckedChange = { want ->
                    val c = client ?: return@AppToggle
                    runner.run({ setClubJoinPolicy(c, clubId, want) }) { reloadThenNotify(reload, onChanged) }
                },
                enabled = !runner.busy,
            )
        }
    }
    bandedRow("code") {
        Row(
            modifier = Modifier.clubMenuRow(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ClubMenuIconTile(Lucide.KeyRound)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
                // "tnum" asks for tabular figures so the code's digits line up. A club without a
                // code reads "No code".
                AppText(d.joinCode ?: "No code", style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"))
                AppText("The club code", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
            // Link actions appear only when the detail carries a club link.
            d.clubLink?.let { LinkActions(it, "club link") }
        }
    }
    // This row only opens the confirm alert; the regeneration runs from the alert's confirm
    // button.
    bandedRow("new-code") {
        ClubSettingRow("New code", null, { confirmsCode.value = true }, accessory = ClubRowAccessory.None, enabled = !runner.busy)
    }

    // ── More ─────────────────────────────────────────────────────────
    menuHeader("More", key = "band-more")
    // History passes no enabled argument, so it takes ClubSettingRow's default instead of
    // following runner.busy.
    bandedRow("history", leadingRule = true) {
        ClubSettingRow("History", Lucide.History, { onNavigate(ClubAdminDestination.History) }, detail = "What the admins set, and when")
    }
    bandedRow("web") {
        ClubSettingRow(
            "Settings on the web",
            Lucide.ExternalLink,
            onOpenWeb,
            detail = "Pages, sign-up form and the rest",
            accessory = ClubRowAccessory.External,
            enabled = !runner.busy,
        )
    }
    // Only the owner sees the delete row, and with it the path to the delete alert.
    if (d.isOwner) {
        bandedRow("delete") {
            ClubSettingRow(
                "Delete the club",
                Lucide.Trash2,
                { confirmsDelete.value = true },
                accessory = ClubRowAccessory.None,
                enabled = !runner.busy,
                tint = AppTheme.Palette.error,
            )
        }
    }
}

/** "3 workouts now on the SkiErg" after an erg change that converted some, else null. */
internal fun ergChangeLine(result: ClubErgResult?): String? {
    // No result yet, or a change that converted no workouts, gives null, and the caller falls back
    // to its description.
    val r = result ?: return null
    if (r.converted < 1) return null
    // With ergType null the line reads "on any erg". For example, 1 converted with no erg gives "1
    // workout now on any erg".
    val on = r.ergType?.label?.let { "on the $it" } ?: "on any erg"
    return "${r.converted} workout${if (r.converted == 1) "" else "s"} now $on"
}

/** Opens the club's settings page on the site, signed in, in the browser. */
private suspend fun openOnTheWeb(api: SyncClient, context: Context, clubId: UUID) {
    // The client builds the full address from the club's web path.
    val url = api.webLink(clubWebPath(clubId))
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
    val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // No browser to take it shows as the runner's error.
    runCatching { context.startActivity(view) }.onFailure { throw SyncError.Encoding(it) }
}

/** Bumps the refresh counter by one. */
private suspend fun bumpRefreshCount(refreshes: MutableState<Int>) {
    // Compose state, so readers of the counter recompose after each bump.
    refreshes.value += 1
}

/**
 * Runs as the runner's action; its result is what the erg row's caption reads through
 * ergChangeLine.
 */
private suspend fun setClubErgAndUpdate(
    api: SyncClient,
    clubId: UUID,
    choice: ErgChoice,
    lastErgChange: MutableState<ClubErgResult?>,
) {
    // The state is assigned only after setClubErg returns; a throw leaves it unchanged.
    lastErgChange.value = api.setClubErg(clubId, choice.erg)
}

private suspend fun setClubJoinPolicy(api: SyncClient, clubId: UUID, want: Boolean) {
    // want is passed through as is; client exceptions reach the caller uncaught.
    api.setClubJoinPolicy(clubId, want)
}

/**
 * The new code reaches the screen only through the refetch that the follow-up triggers.
 */
private suspend fun regenerateClubCode(api: SyncClient, clubId: UUID) {
    // Any value returned by regenerateClubCode is discarded; this function returns Unit.
    api.regenerateClubCode(clubId)
}

private suspend fun uploadClubPicture(api: SyncClient, clubId: UUID, context: Context, uri: Uri) {
    // JPEG-encode off the main thread; an unreadable picture is reported
    // as a SyncError.Encoding.
    val bytes = withContext(Dispatchers.IO) {
        encodeJpeg(context, uri)
    } ?: throw SyncError.Encoding(ClubPictureUpload.Unreadable())
    // This line is reached only when encoding returned bytes; a null result throws first, so an
    // unreadable picture is never uploaded.
    api.uploadClubImage(clubId, bytes)
}

/**
 * Reads the whole picture into memory before ClubPictureUpload.jpeg converts it; a provider that
 * gives no stream returns null.
 */
private suspend fun encodeJpeg(context: Context, uri: Uri): ByteArray? {
    // Null stream yields null; use closes the stream even when reading throws.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    return ClubPictureUpload.jpeg(bytes)
}

private suspend fun clearClubImage(api: SyncClient, clubId: UUID) {
    // Any exception from removeClubImage propagates to the caller; nothing is caught here.
    api.removeClubImage(clubId)
}

private suspend fun deleteClub(api: SyncClient, clubId: UUID) {
    // Exceptions from deleteClub propagate, so whatever the caller runs next is skipped.
    api.deleteClub(clubId)
}

/**
 * Declared suspend but never suspends; onDeleted runs directly on the calling coroutine.
 */
private suspend fun notifyDeleted(onDeleted: () -> Unit) {
    onDeleted()
}

/**
 * reload only bumps the counter, so onChanged runs once the refetch is due, not after the new
 * detail has arrived.
 */
private suspend fun reloadThenNotify(reload: suspend () -> Unit, onChanged: suspend () -> Unit) {
    // onChanged runs only after reload returns; if reload throws, it never runs.
    reload()
    onChanged()
}

/**
 * Same steps as reloadThenNotify; this one is the follow-up after the picture is removed.
 */
private suspend fun reloadThenNotifyAfterClear(reload: suspend () -> Unit, onChanged: suspend () -> Unit) {
    // onChanged runs only after reload completes; a throw in reload skips it.
    reload()
    onChanged()
}
