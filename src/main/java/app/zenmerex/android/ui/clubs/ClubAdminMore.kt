/*
 * Builds the club admin screens in Compose: renaming the club, picking its time zone, managing
 * invite links, reading the change history and the weekly pulse, and editing series details. The
 * sheets and views keep their text, busy flags and failure messages in remembered Compose state
 * and launch SyncClient calls in a coroutine scope. A CancellationException is rethrown, while
 * other errors become a message shown in the sheet. The list parts are LazyListScope extensions
 * that emit banded rows with fixed keys under a shared `head` item, so a list must not reuse those
 * keys. Time-zone and invite actions go through an AdminRunner as a suspend step plus a follow-up,
 * invite changes bump a reload counter, and history paging appends each new page to the entries
 * already shown.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.ui.shared.AskAndActSheet
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.appBandedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import app.zenmerex.android.sync.ClubInviteRow
import com.composables.icons.lucide.Search
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.menuHeader
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.UserRoundCheck
import java.time.Instant
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.ui.shared.ButtonSize
import java.net.URI
import android.content.Intent
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Share
import androidx.compose.ui.graphics.vector.ImageVector
import app.zenmerex.android.sync.ClubHistoryEntry
import androidx.compose.runtime.LaunchedEffect
import app.zenmerex.android.sync.ClubHistoryPage
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.sync.ClubPulse
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AskAndActSheetBody

/** The club series details sheet's footer, naming both audiences. */
private const val SERIES_DETAILS_FOOTER =
    "Members see the name on the club page and the description on the series page."

/**
 * The known IANA region zones, built from the platform's own zone database; `Etc/` and
 * `SystemV/` entries and names without a region are left out, and the rest is sorted.
 */
internal val knownClubZones: List<String> by lazy {
    // Computed on first access and then reused; Kotlin's default lazy initializer is synchronized,
    // so concurrent first reads build the list once. For example `Europe/Paris` stays, while `UTC`
    // (no slash) and `Etc/GMT+5` are dropped.
    ZoneId.getAvailableZoneIds()
        .filter { '/' in it && !it.startsWith("Etc/") && !it.startsWith("SystemV/") }
        .sorted()
}

/**
 * Rename — a one-line edit of the club's name.
 */
@Composable
fun ClubRenameSheet(
    clubId: UUID,
    current: String,
    client: SyncClient?,
    onDismiss: () -> Unit,
    onRenamed: suspend () -> Unit = {},
) {
    // Starts from the current name; it is remembered without a key, so a later change to `current`
    // does not reset what the user typed.
    val name = remember { mutableStateOf(current) }
    // Set while a rename request is in flight; it blocks a second tap and drives the sheet's busy
    // display.
    val busy = remember { mutableStateOf(false) }
    // Holds the server's message or the fallback text after a failed rename; it is cleared when a
    // new attempt starts.
    val failure = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition, so surrounding spaces never count: `  Rowers ` and
    // `Rowers` are the same name, and a name of only spaces is treated as empty.
    val trimmed = name.value.trim()

    // Sends the trimmed name once per tap. It returns early with no client, an empty or unchanged
    // name, or a request already running. Otherwise it marks the sheet busy, clears the old error
    // and runs the request in the composition's scope, so leaving the screen cancels it.
    fun rename() {
        val api = client ?: return
        if (trimmed.isEmpty() || trimmed == current || busy.value) return
        busy.value = true
        failure.value = null
        scope.launch {
            try {
                api.renameClub(clubId, trimmed)
                // onRenamed runs before onDismiss, so the caller can refresh while the sheet is
                // still open; if onRenamed throws, the sheet stays open and shows the error text.
                onRenamed()
                onDismiss()
            } catch (e: CancellationException) {
                // Cancellation is passed on, so the coroutine ends as cancelled and no error
                // message is shown for it.
                throw e
            } catch (e: Throwable) {
                // Uses the server's detail when the error is a SyncError that carries one; a null
                // detail or any other error gets the generic text.
                failure.value = (e as? SyncError)?.serverDetail ?: "Couldn’t rename the club."
            } finally {
                // Runs on success, failure and cancellation alike, so the busy flag is cleared on
                // every exit path.
                busy.value = false
            }
        }
    }

    // The action is disabled under the same empty-or-unchanged test that rename() checks again, so
    // a stray call while disabled still does nothing.
    AskAndActSheet(
        title = "Club name",
        footer = "Every member sees it, on the club page and on every board.",
        errorText = failure.value,
        null,
        actionTitle = "Rename",
        actionIcon = Lucide.Check,
        disabled = trimmed.isEmpty() || trimmed == current,
        busy = busy.value,
        dismissTitle = "Cancel",
        true,
        onDismiss = onDismiss,
        action = { rename() },
        {
            // Prompt and accessibility label are both `Name`; the field stays on one line and uses
            // the default sentence capitalization.
            SheetTextField(name.value, { name.value = it }, "Name", "Name", singleLine = true)
        },
    )
}

/**
 * Matches the trimmed query case-insensitively against each zone id, and also against the id with
 * underscores turned into spaces, so `new york` and `new_york` both find `America/New_York`. A
 * blank or whitespace-only query returns the input list unchanged, and the input order is kept.
 */
internal fun filterZones(
    all: List<String>,
    query: String,
): List<String> {
    val q = query.trim()
    if (q.isEmpty()) return all
    return all.filter {
        // The second test lets a query typed with spaces match the spaced form that the picker
        // rows display.
        it.contains(q, ignoreCase = true) || it.replace('_', ' ').contains(q, ignoreCase = true)
    }
}

// This part of the clubs admin screen builds the time-zone picker: a header,
// the search field, and one banded row per zone plus a footer.

internal fun LazyListScope.clubTimeZoneViewLambda39(
    shown: List<String>,
    queryState: MutableState<String>,
    runner: AdminRunner,
    shownCurrent: String,
    client: SyncClient?,
    clubId: UUID,
    onChanged: (String) -> Unit,
    chosenState: MutableState<String>,
) {
    // The head row holds the title and the search field; typing only writes queryState, and this
    // function renders whatever `shown` list it is given.
    bandedPlainRow("head") {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            AppText("Time zone", style = AppTheme.Typography.pageTitle)
            ZoneSearchField(
                query = queryState.value,
                onChange = { queryState.value = it }
            )
        }
    }
    // Each zone id becomes part of its row key, so `shown` must not contain duplicates, because
    // LazyColumn rejects repeated keys; only the first row draws the leading rule.
    shown.forEachIndexed { index, tz ->
        bandedRow("zone-$tz", leadingRule = index == 0) {
            Row(
                modifier = Modifier
                    .clickable(
                        enabled = !runner.busy,
                        role = Role.Button
                    ) {
                        // Tapping the zone already in effect does nothing, so no request is sent
                        // for an unchanged value.
                        if (tz == shownCurrent) return@clickable
                        // Without a client the tap is ignored.
                        val c = client ?: return@clickable
                        // The suspend step changes the zone through chooseClubTimeZone with
                        // chosenState. The follow-up reports chosenState.value, not tz, so
                        // onChanged gets whatever that state holds when the follow-up runs.
                        runner.run({ chooseClubTimeZone(c, clubId, tz, chosenState) }) { onChanged(chosenState.value) }
                    }
                    .clubMenuRow(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Underscores are shown as spaces, e.g. `America/New_York` reads `America/New
                // York`; keys and comparisons keep the raw id.
                AppText(
                    text = tz.replace('_', ' '),
                    style = AppTheme.Typography.body,
                    modifier = Modifier.weight(1f)
                )
                // Only the row equal to shownCurrent gets the check mark, labelled `Current` for
                // accessibility.
                if (tz == shownCurrent) {
                    AppIcon(
                        vector = Lucide.Check,
                        contentDescription = "Current",
                        tint = AppTheme.Palette.textPrimary,
                        font = AppTheme.Typography.body
                    )
                }
            }
        }
    }
    // The footer row comes after all zone rows, even when the search matches nothing.
    bandedPlainRow("footer", content = clubAdminMoreFooterLambda)
}

/**
 * Stateless search box for the zone list: a decorative icon and a single-line field that reports
 * each edit through onChange.
 */
@Composable
private fun ZoneSearchField(
    query: String,
    onChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = AppTheme.ControlHeight.tap)
            .clubSearchGround(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the field itself carries the spoken label.
        AppIcon(vector = Lucide.Search, contentDescription = null, tint = AppTheme.Palette.textSecondary, font = AppTheme.Typography.body)
        // weight(1f) gives the field the row's remaining width after the icon.
        BasicTextField(
            value = query,
            onValueChange = onChange,
            singleLine = true,
            textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary),
            cursorBrush = SolidColor(AppTheme.Palette.accent),
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "Search time zones" },
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // Placeholder shown only while the field is empty
                    if (query.isEmpty()) AppText("Search time zones", style = AppTheme.Typography.body, color = AppTheme.Palette.labelTertiary)
                    // The inner field is drawn after the placeholder, so typed text and the cursor
                    // sit on top in the same box.
                    inner()
                }
            },
        )
    }
}

/**
 * Modifier order matters here. Clipping first makes the faint wash follow the rounded corners, and
 * the padding comes last so it insets the content inside the wash rather than around it.
 */
@Composable
private fun Modifier.clubSearchGround(): Modifier =
    this
        .clip(RoundedCornerShape(AppTheme.Radius.md))
        .background(AppTheme.Palette.textPrimary.copy(alpha = AppTheme.Control.hintWash))
        .padding(horizontal = AppTheme.Spacing.sm)

/**
 * Picks the invite's label in order: intended name, then intended email, then a generic phrase. An
 * empty string is skipped just like null, so a row with an empty name and an email shows the
 * email.
 */
fun inviteWho(row: ClubInviteRow): String {
    row.intendedName?.takeIf { it.isNotEmpty() }?.let { return it }
    row.intendedEmail?.takeIf { it.isNotEmpty() }?.let { return it }
    return "Anyone with the link"
}

/**
 * Matches the state string exactly; any other value, including unknown ones, reads `Open`. A
 * redeemed invite with no redeemer name reads `Used by someone`.
 */
fun inviteStateLine(row: ClubInviteRow): String = when (row.state) {
    "redeemed" -> "Used by ${row.redeemedBy ?: "someone"}"
    "revoked" -> "Withdrawn"
    "expired" -> "Expired"
    else -> "Open"
}

// List content of the club invites view: the create button (unless joins are auto-approved),
// then the live invites and the earlier ones.
internal fun LazyListScope.clubInviteItems(
    autoApprove: Boolean,
    shown: List<ClubInviteRow>,
    previewInvites: List<ClubInviteRow>?,
    client: SyncClient,
    runner: AdminRunner,
    clubId: UUID,
    reloads: MutableState<Int>,
    loaded: MutableState<Boolean>,
    schedule: ClubSchedule,
    now: Instant,
    confirmsWithdraw: MutableState<ClubInviteRow?>,
) {
    // The head item takes the key `head`, so no other item in this list may use it.
    clubPageHead(clubPageHeadContent)
    // With auto-approval on, no create button is offered at all.
    if (!autoApprove) {
        item(key = "create") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppTheme.Spacing.md)
                    .padding(top = AppTheme.Spacing.sm),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            ) {
                // The click lambda is remembered per client, runner and club, so recompositions do
                // not give the button a new lambda each time.
                AppButton(
                    "Create a personal invite",
                    onClick = remember(client, runner, clubId) { { submitInvite(client, runner, clubId, reloads) } },
                    variant = ButtonVariant.Insertion,
                    fullWidth = true,
                    enabled = !runner.busy,
                )
                AppText(
                    "Joins one person without approval. Works once, and expires.",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.inkFaint,
                )
            }
        }
    }
    when {
        // The empty row appears only once a load has finished or a preview list is given. While
        // the first load is pending with nothing to show, the else branch runs with two empty
        // lists and adds no rows.
        shown.isEmpty() && (loaded.value || previewInvites != null) -> bandedPlainRow("empty") { emptyRowContent() }
        else -> {
            // Every row lands in exactly one of the two bands, split by isOpen; the `open-` and
            // `past-` key prefixes keep keys distinct across the bands.
            val open = shown.filter { it.isOpen }
            val past = shown.filter { !it.isOpen }
            if (open.isNotEmpty()) {
                // The live band's header shows how many invites are open.
                menuHeader("Live", open.size.toString(), "band-live")
                open.forEachIndexed { index, row ->
                    bandedRow("open-${row.id}", leadingRule = index == 0) { withdrawRowContent(runner, row, schedule, now, confirmsWithdraw) }
                }
            }
            if (past.isNotEmpty()) {
                menuHeader("Earlier", key = "band-earlier")
                past.forEachIndexed { index, row ->
                    bandedRow("past-${row.id}", leadingRule = index == 0) {
                        Row(
                            modifier = Modifier.clubMenuRow(),
                            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A redeemed invite gets the person-check icon; withdrawn, expired and
                            // any other past invites get the plain link icon.
                            ClubMenuIconTile(if (row.state == "redeemed") Lucide.UserRoundCheck else Lucide.Link)
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                            ) {
                                AppText(inviteWho(row), style = AppTheme.Typography.subheadline, color = AppTheme.Palette.inkMuted)
                                AppText(
                                    inviteStateLine(row),
                                    style = AppTheme.Typography.caption,
                                    color = AppTheme.Palette.textSecondary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Creates one invite through the runner, then bumps the reload counter by one through
 * reloadInvites; with no client it does nothing.
 */
private fun submitInvite(client: SyncClient?, runner: AdminRunner, clubId: UUID, reloads: MutableState<Int>) {
    val c = client ?: return
    runner.run({ createInvite(c, clubId) }) { reloadInvites(reloads) }
}

/**
 * Row for an open invite: who it is for, its expiry if set, copy and share actions when it has a
 * URL, and a Withdraw button. The button only records the row for confirmation; the revoke itself
 * happens in confirmedWithdraw.
 */
@Composable
private fun withdrawRowContent(
    runner: AdminRunner,
    row: ClubInviteRow,
    schedule: ClubSchedule,
    now: Instant,
    confirmsWithdraw: MutableState<ClubInviteRow?>,
) {
    Column(modifier = Modifier.clubMenuRow(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            ClubMenuIconTile(icon = Lucide.Link)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            ) {
                AppText(inviteWho(row), style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
                // No expiry line at all when expiresAt is null; otherwise the club schedule
                // formats the time relative to now.
                row.expiresAt?.let { expiry ->
                    AppText(
                        "Expires ${schedule.moment(expiry, now)}",
                        style = AppTheme.Typography.caption,
                        color = AppTheme.Palette.textSecondary,
                    )
                }
            }
            // Copy and share appear only when the invite carries a URL.
            row.url?.let { LinkActions(it, "invite link") }
        }
        // Start padding equals the icon tile width plus the row's sm gap, so the button lines up
        // under the text column rather than under the icon.
        AppButton(
            text = "Withdraw", variant = ButtonVariant.Danger, size = ButtonSize.Small,
            onClick = { confirmWithdrawRow(row, confirmsWithdraw) },
            enabled = !runner.busy,
            modifier = Modifier.padding(start = AppTheme.Control.menuIconTile + AppTheme.Spacing.sm),
        )
    }
}

/**
 * Storing the row is what asks for confirmation; nothing is sent to the server here.
 */
private fun confirmWithdrawRow(row: ClubInviteRow, confirmsWithdraw: MutableState<ClubInviteRow?>) {
    confirmsWithdraw.value = row
}

/**
 * Called once the user confirms. The pending row is cleared first, so the confirmation closes even
 * when there is no client. Then the invite is revoked through the runner and the reload counter is
 * bumped.
 */
internal fun confirmedWithdraw(
    client: SyncClient?,
    runner: AdminRunner,
    confirmsWithdraw: MutableState<ClubInviteRow?>,
    clubId: UUID,
    row: ClubInviteRow,
    reloads: MutableState<Int>,
) {
    confirmsWithdraw.value = null
    val c = client ?: return
    runner.run({ withdrawInvite(c, clubId, row) }) { reloadInvites(reloads) }
}

// Splits a URL into host and raw path; a URL that can't be parsed or has no host comes back whole.
fun linkParts(url: String): Pair<String, String> {
    // The URI constructor throws on malformed input; runCatching turns that into null, so the
    // whole string is then shown as the host part.
    val parsed = runCatching { URI(url) }.getOrNull()
    val host = parsed?.host
    val path = parsed?.rawPath
    // A URL with a host gives that host and its still percent-encoded path, which is empty when
    // there is none. A relative or hostless URL, such as a mailto: one, returns the original
    // string with an empty path.
    return if (host != null) host to (path ?: "") else url to ""
}

/**
 * Shows a link as its host, with the path (if any) on its own line; accessibility services
 * get the full URL instead.
 */
@Composable
fun ClubLinkText(
    url: String,
    modifier: Modifier = Modifier,
    style: TextStyle = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold)
) {
    // The split is recomputed on each composition from the url alone.
    val (host, path) = linkParts(url)
    // clearAndSetSemantics drops the two text lines' own semantics, so a screen reader reads the
    // full URL once instead of host and path separately.
    Column(modifier = modifier.clearAndSetSemantics { contentDescription = url }) {
        AppText(host, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A URL with no path, or one that could not be split, shows on a single line.
        if (path.isNotEmpty()) {
            AppText(path, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Per-link icon affordances: copy to clipboard and share via the system chooser.
 */
@Composable
fun LinkActions(url: String, noun: String) {
    // The clipboard and context are read here during composition, because the click lambdas below
    // run outside composition and cannot read CompositionLocals.
    val clipboard: ClipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    Row {
        // Copies the plain URL as an AnnotatedString; `noun` only shapes the spoken labels, e.g.
        // `Copy the invite link`.
        LinkGlyph(Lucide.Copy, "Copy the $noun") { clipboard.setText(AnnotatedString(url)) }
        LinkGlyph(Lucide.Share, "Share the $noun") {
            // A plain-text send intent with the URL as its text, wrapped in the system chooser
            // with no title.
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }
            // Any exception from starting the chooser is swallowed, so the tap then simply does
            // nothing.
            runCatching { context.startActivity(Intent.createChooser(send, null)) }
        }
    }
}

/**
 * Icon-only button whose tap target is at least the tap height in both directions. The label
 * becomes the icon's content description, which accessibility services announce for the button.
 */
@Composable
private fun LinkGlyph(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .sizeIn(minWidth = AppTheme.ControlHeight.tap, minHeight = AppTheme.ControlHeight.tap)
            .clickable(
                role = Role.Button,
                onClickLabel = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(
            icon,
            label,
            tint = AppTheme.Palette.textPrimary,
            font = AppTheme.Typography.title3,
        )
    }
}

/**
 * Formats the entry time through the schedule relative to now. The middle-dot suffix is added only
 * when actorRole is exactly `site`; every other role gets the bare time.
 */
fun historyWhen(entry: ClubHistoryEntry, schedule: ClubSchedule, now: Instant): String {
    val base = schedule.moment(entry.at, now)
    // Entries made by the site itself are tagged with the app name.
    val suffix = if (entry.actorRole == "site") " · ZenmeRex" else ""
    return base + suffix
}

/**
 * Loads and shows the club's history, paged on demand. State keyed on clubId resets when the club
 * changes, while `loading` is remembered without a key. With a preview page the fetch is skipped
 * and the Older button is hidden.
 */
@Composable
fun ClubHistoryView(
    clubId: UUID,
    clubName: String,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    previewPage: ClubHistoryPage? = null,
    now: Instant = Instant.now(),
) {
    val entries = remember(clubId) { mutableStateOf(listOf<ClubHistoryEntry>()) }
    // Number of the last page fetched; the first load sets it to 1 and each Older fetch advances
    // it by one.
    val page = remember(clubId) { mutableStateOf(1) }
    val older = remember(clubId) { mutableStateOf(false) }
    val loaded = remember(clubId) { mutableStateOf(false) }
    val failed = remember(clubId) { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A preview page always wins over fetched entries.
    val shown = previewPage?.entries ?: entries.value
    val schedule = ClubSchedule.of(clubId, null)

    // Loads the first history page once per club; a failure leaves the list empty and shows the failure row.
    LaunchedEffect(clubId) {
        // With no client nothing is fetched. Neither loaded nor failed is set, so only the head
        // row shows.
        val c = client ?: return@LaunchedEffect
        if (previewPage != null) return@LaunchedEffect
        runCatching { c.fetchClubHistory(clubId, 1) }
            .onSuccess {
                entries.value = it.entries
                older.value = it.older
                // page resets to 1 together with the entries, so the next Older tap asks for page
                // 2.
                page.value = 1
                loaded.value = true
            }
            .onFailure { failed.value = true }
    }

    LazyColumn(modifier.appBandedList()) {
        clubHistoryRows(shown, previewPage, loaded, schedule, now, older, client, scope, clubId, page, entries, loading)
        // The failure row comes after the history rows and is never shown for previews.
        if (failed.value && previewPage == null) {
            bandedPlainRow("failed") {
                AppText(
                    text = "Couldn't load the history.",
                    color = AppTheme.Palette.inkMuted,
                )
            }
        }
    }
}

/**
 * Emits the history rows into the caller's list and runs the Older paging. The button sets
 * `loading` before launching, which disables it at once, and loadClubHistory clears it when the
 * fetch ends.
 */
internal fun LazyListScope.clubHistoryRows(
    shown: List<ClubHistoryEntry>,
    previewPage: ClubHistoryPage?,
    loaded: MutableState<Boolean>,
    schedule: ClubSchedule,
    now: Instant,
    olderOffered: MutableState<Boolean>,
    client: SyncClient?,
    scope: CoroutineScope,
    clubId: UUID,
    page: MutableState<Int>,
    entries: MutableState<List<ClubHistoryEntry>>,
    loading: MutableState<Boolean>,
) {
    clubPageHead { AppText("History of what the admins set for this club.") }
    // Three outcomes: an empty list once loaded, or in preview, shows `No changes yet`; a
    // non-empty list shows the entries; an empty list still loading shows nothing beyond the head.
    if (shown.isEmpty() && (isLoaded(loaded) || previewPage != null)) {
        bandedPlainRow(key = "empty") {
            AppText(
                "No changes yet.",
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.textSecondary,
            )
        }
    } else if (shown.isNotEmpty()) {
        // Keys are list indices. Older pages are appended at the end, so existing entries keep
        // their keys when a page arrives.
        shown.forEachIndexed { i, entry ->
            bandedRow(key = "entry-$i", leadingRule = i == 0) {
                Column(
                    modifier = Modifier.clubMenuRow(),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                ) {
                    // The actor stands out as the label; the rest is the quiet sentence.
                    val actor = entry.actorName
                    // The actor's name is bold, and the summary follows after one space in the
                    // regular weight.
                    val text = buildAnnotatedString {
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(actor) }
                        append(" ${entry.summary}")
                    }
                    BasicText(
                        text,
                        style = AppTheme.Typography.subheadline.copy(
                            color = AppTheme.Palette.textPrimary,
                        ),
                    )
                    // The time line comes from historyWhen, so site entries carry the same suffix
                    // here as anywhere else it is used.
                    val whenText = historyWhen(entry, schedule, now)
                    AppText(
                        whenText,
                        style = AppTheme.Typography.caption,
                        color = AppTheme.Palette.textSecondary,
                    )
                }
            }
        }
        // The preview never pages.
        if (isOlderVisible(olderOffered) && previewPage == null) {
            bandedPlainRow(key = "older") {
                AppButton(
                    text = "Older",
                    onClick = remember(client, scope, clubId, page, entries, olderOffered) {
                        {
                            client?.let {
                                // Set before the launch, so the button disables on this very click
                                // rather than when the coroutine starts.
                                setLoading(loading, true)
                                // Runs in the caller's scope; `it` is the client already checked
                                // for null just above.
                                scope.launch {
                                    loadClubHistory(
                                        it, clubId, page, entries, olderOffered, loading,
                                    )
                                }
                            }
                        }
                    },
                    fullWidth = true,
                    variant = ButtonVariant.Secondary,
                    enabled = !isLoading(loading),
                )
            }
        }
    }
}

/** "Pulse": one read of how the club is engaged this week. The pulse is fetched once per club
 *  through [SyncClient.fetchClubPulse], unless a preview pulse is given. */
@Composable
fun ClubPulseView(
    clubId: UUID,
    clubName: String,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    previewPulse: ClubPulse? = null,
) {
    // The fetched pulse and the failure flag both reset whenever clubId changes.
    var pulse by remember(clubId) { mutableStateOf<ClubPulse?>(null) }
    var failed by remember(clubId) { mutableStateOf(false) }
    // A preview pulse always takes precedence over a fetched one.
    val shown = previewPulse ?: pulse
    LaunchedEffect(clubId) {
        // No fetch happens without a client or with a preview; with neither a client nor a
        // preview, the view stays on the loading row.
        if (client == null || previewPulse != null) return@LaunchedEffect
        // Any exception from the fetch sets the failure flag and leaves pulse null.
        runCatching { client.fetchClubPulse(clubId) }
            .onSuccess { pulse = it }
            .onFailure { failed = true }
    }
    LazyColumn(
        modifier = modifier.appBandedList(),
    ) {
        clubPageHead {
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    text = clubName,
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.inkMuted,
                )
                AppText(
                    text = "Pulse",
                    style = AppTheme.Typography.pageTitle,
                )
            }
        }
        when {
            // Content wins over failure, and failure wins over the loading row.
            shown != null -> pulseContent(shown)
            failed -> bandedPlainRow("failed") {
                AppText(
                    text = "Couldn't load the pulse.",
                    color = AppTheme.Palette.inkMuted,
                )
            }
            else -> bandedPlainRow("loading") {
                AppText(
                    text = "Loading…",
                    color = AppTheme.Palette.inkMuted,
                )
            }
        }
    }
}

/** The four figure rows, each a value paired with its prose line. */
internal fun pulseFigures(p: ClubPulse): List<Pair<String, String>> = listOf(
    "${p.rowed} of ${p.memberCount}" to "members rowed a club workout",
    "${p.sessionsWeek}" to "sessions · ${p.sessionsLastWeek} last week",
    "${DistanceDisplay.groupedMetres(p.metresWeek)} m" to "rowed at club workouts",
    "${p.counted} of ${p.total}" to "sessions counted for a series",
)

/**
 * Builds one summary line from a series' counts. For opened 3, places 5, fullPct 40, partPct 20
 * and average 55 it reads `3 of 5 open · 40 % have done all · 20 % some · average 55 %`.
 */
internal fun pulseSeriesLine(s: ClubPulse.Series): String =
    "${s.opened} of ${s.places} open · ${s.fullPct} % have done all · " +
        "${s.partPct} % some · average ${s.average} %"

// Lazy list rows of the club pulse: the week's figures, sessions per week,
// series, most and least rowed workouts, nudges and misses.
private fun LazyListScope.pulseContent(p: ClubPulse) {
    // The week band and the sessions-per-week band are always emitted; the series, popular, nudge
    // and miss bands appear only when their lists are non-empty.
    menuHeader("This week", key = "band-week")
    // Each pair is split into value k and prose v, e.g. `12 of 30` beside `members rowed a club
    // workout`. Keys use the index among the four fixed figures.
    pulseFigures(p).forEachIndexed { i, (k, v) ->
        bandedRow(
            key = "figure-$i",
            leadingRule = i == 0,
        ) {
            Row(
                Modifier.clubMenuRow(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // tnum asks the font for tabular figures, so digits keep equal width and numbers
                // line up from row to row.
                AppText(k, style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"))
                AppText(v, modifier = Modifier.weight(1f), style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary)
            }
        }
    }
    menuHeader("Sessions per week", detail = "club workouts only", key = "band-weeks")
    // All weeks share one banded row, and each week gets a label, a bar and its session count.
    bandedRow(key = "weeks", leadingRule = true) {
        Column(
            Modifier.clubMenuRow(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            p.weeks.forEach { w ->
                Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The fixed label width makes every bar start at the same x; the current
                    // week's label is bold.
                    AppText(w.label,
                        style = AppTheme.Typography.caption
                            .copy(fontWeight = if (w.thisWeek) FontWeight.SemiBold else FontWeight.Normal)
                            .copy(fontFeatureSettings = "tnum"),
                        modifier = Modifier.width(AppTheme.Control.pulseWeekLabel),
                        maxLines = 1)
                    // The current week's bar uses the primary ink, other weeks the faint ink.
                    val barColor = if (w.thisWeek) AppTheme.Palette.textPrimary else AppTheme.Palette.inkFaint
                    Box(Modifier.weight(1f).height(AppTheme.Control.boardGapBar)
                        .drawBehind {
                            // Bar never shrinks below a hairline, even at 0 %.
                            val minPx = AppTheme.Spacing.hairline.toPx()
                            // pct is taken as a percentage of the box width: at 300 px wide, 40
                            // gives 120 px, and 0 gives the hairline width.
                            val width = maxOf(minPx, size.width * w.pct / 100f)
                            // A corner radius of half the height gives the bar rounded ends.
                            drawRoundRect(color = barColor, cornerRadius = CornerRadius(size.height / 2f),
                                size = Size(width, size.height))
                        })
                    AppText("${w.sessions}",
                        style = AppTheme.Typography.caption
                            .copy(fontWeight = FontWeight.SemiBold)
                            .copy(fontFeatureSettings = "tnum"))
                }
            }
        }
    }
    if (p.series.isNotEmpty()) {
        // The series header shows how many series there are.
        menuHeader("Series", detail = "${p.series.size}", key = "band-series")
        p.series.forEachIndexed { i, se ->
            bandedRow(key = "series-$i", leadingRule = i == 0) {
                Column(
                    Modifier.clubMenuRow(),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                ) {
                    AppText(se.series.name, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
                    AppText(pulseSeriesLine(se),
                        style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                        color = AppTheme.Palette.textSecondary)
                    // Each of the series' current workouts adds one muted line with its name,
                    // percentage and time.
                    se.current.forEach { c ->
                        AppText("${c.workout.name} · ${c.pct} % · ${c.`when`}",
                            style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                            color = AppTheme.Palette.inkMuted)
                    }
                }
            }
        }
    }
    if (p.popular.isNotEmpty()) {
        menuHeader("Most and least rowed", detail = "share of members", key = "band-popular")
        // Only the first row of each band gets leadingRule = true.
        p.popular.forEachIndexed { i, w ->
            bandedRow(key = "popular-$i", leadingRule = i == 0) {
                // The workout name takes the spare width and pushes the percentage to the row's
                // end.
                Row(Modifier.clubMenuRow(), verticalAlignment = Alignment.CenterVertically) {
                    AppText(w.workout.name, modifier = Modifier.weight(1f), style = AppTheme.Typography.subheadline)
                    AppText("${w.pct} %",
                        style = AppTheme.Typography.subheadline
                            .copy(fontWeight = FontWeight.SemiBold)
                            .copy(fontFeatureSettings = "tnum"))
                }
            }
        }
    }
    if (p.nudges.isNotEmpty()) {
        menuHeader("Not rowed this week", key = "band-nudges")
        p.nudges.forEachIndexed { i, n ->
            bandedRow(key = "nudge-$i", leadingRule = i == 0) {
                Column(Modifier.clubMenuRow(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
                    AppText(n.name, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
                    AppText(n.why, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                }
            }
        }
    }
    // Missed sessions are drawn in the warning colour with their reason, detail and time.
    if (p.misses.isNotEmpty()) {
        menuHeader("Didn’t count", detail = "${p.misses.size}", key = "band-misses")
        p.misses.forEachIndexed { i, m ->
            bandedRow(key = "miss-$i", leadingRule = i == 0) {
                Column(Modifier.clubMenuRow(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
                    AppText("${m.name} · ${m.workout.name}",
                        style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
                    AppText("${m.reason} · ${m.detail} · ${m.`when`}",
                        style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                        color = AppTheme.Palette.warning)
                }
            }
        }
    }
}

/**
 * Saves the series name and description through the client. When the call returns, it hands the
 * saved summary to onSaved and then closes. The name arrives already trimmed, and the description
 * is trimmed here. Busy and failure change through their helper functions; busy is cleared on
 * every exit, and cancellation is rethrown.
 */
private fun saveSeriesDetails(client: SyncClient?, trimmed: String, changed: Boolean, scope: CoroutineScope, busy: MutableState<Boolean>, failure: MutableState<String?>, clubId: UUID, series: SeriesSummary, onSaved: (suspend (SeriesSummary) -> Unit), onDismiss: () -> Unit, description: MutableState<String>) {
    // Validate: the client exists and not busy and name is not empty and details are changed
    if (client == null || trimmed.isEmpty() || !changed || isSeriesDetailsBusy(busy)) {
        return
    }
    setSeriesDetailsBusy(busy, true)
    setSeriesDetailsFailure(failure, null)
    scope.launch {
        try {
            val saved = client.updateSeriesDetails(
                clubId,
                series.id,
                trimmed,
                seriesDetailsDescription(description).trim()
            )
            // onSaved runs before onDismiss; if onSaved throws, the sheet stays open with the
            // failure text.
            onSaved(saved)
            onDismiss()
        } catch (e: CancellationException) {
            throw e
        } catch (error: Throwable) {
            // A `SyncError` may carry the server's `serverDetail` about the cause
            setSeriesDetailsFailure(
                failure,
                (error as? SyncError)?.serverDetail ?: "Couldn’t save it."
            )
        } finally {
            setSeriesDetailsBusy(busy, false)
        }
    }
}

/**
 * Chooses between the bare sheet body, for embedding in another container, and the full
 * AskAndActSheet. Both get the same title, footer text, error, labels and save action.
 */
@Composable
internal fun seriesDetailsSheetContent(
    embedded: Boolean,
    trimmed: String,
    changed: Boolean,
    onDismiss: () -> Unit,
    client: SyncClient?,
    scope: CoroutineScope,
    clubId: UUID,
    series: SeriesSummary,
    onSaved: (suspend (SeriesSummary) -> Unit),
    failure: MutableState<String?>,
    busy: MutableState<Boolean>,
    description: MutableState<String>,
    field: @Composable () -> Unit,
) {
    // Declared before the local String `description` below, so this lambda uses the MutableState
    // parameter of that name when it saves.
    val commitAction: () -> Unit = {
        saveSeriesDetails(client, trimmed, changed, scope, busy, failure, clubId, series, onSaved, onDismiss, description)
    }
    val title = "Series details"
    val description = "Members see the name on the club page and the description on the series page."
    val errorMessage = seriesDetailsFailure(failure)
    val fieldId = null
    val commitLabel = "Save"
    val commitIcon = Lucide.Check
    // Mirrors part of saveSeriesDetails' guard: an empty name or no change disables Save, while
    // the missing-client and busy cases are checked only when the action runs.
    val commitDisabled = trimmed.isEmpty() || !changed
    val isCommitting = isSeriesDetailsBusy(busy)
    val cancelLabel = "Cancel"
    if (embedded) {
        // Arguments are positional here, so their order must match the body's parameter list.
        AskAndActSheetBody(
            title,
            description,
            errorMessage,
            fieldId,
            commitLabel,
            commitIcon,
            commitDisabled,
            isCommitting,
            cancelLabel,
            onDismiss = onDismiss,
            action = commitAction,
            field = field
        )
    } else {
        AskAndActSheet(
            title = title,
            footer = description,
            errorText = errorMessage,
            note = fieldId,
            actionTitle = commitLabel,
            actionIcon = commitIcon,
            disabled = commitDisabled,
            busy = isCommitting,
            dismissTitle = cancelLabel,
            action = commitAction,
            onDismiss = onDismiss,
            field = field
        )
    }
}

// Text field used in the club admin sheets; shows the prompt while the value is empty.
@Composable
internal fun SheetTextField(
    value: String,
    onChange: (String) -> Unit,
    prompt: String,
    label: String,
    singleLine: Boolean,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
) {
    // A single-line field shows one line; a multi-line one grows from two to five visible lines
    // and then scrolls. The label becomes the content description, and capitalization only sets
    // the soft keyboard's option.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary),
        keyboardOptions = KeyboardOptions(capitalization = capitalization),
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 2,
        maxLines = if (singleLine) 1 else 5,
        cursorBrush = SolidColor(AppTheme.Palette.accent),
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn first and the inner field after it, in the same
                // top-start box.
                if (value.isEmpty()) AppText(prompt, style = AppTheme.Typography.body, color = AppTheme.Palette.labelTertiary)
                inner()
            }
        },
    )
}

// Shared head section of the club pages, keyed "head".
fun LazyListScope.clubPageHead(content: @Composable () -> Unit) {
    // The fixed key `head` means each list may call this at most once and may give no other item
    // the key `head`.
    item("head") {
        Box(Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md), contentAlignment = Alignment.TopStart) { content() }
    }
}

/**
 * The created invite returned by the call is not used here.
 */
private suspend fun createInvite(api: SyncClient, clubId: UUID) {
    api.createClubInvite(clubId)
}

private suspend fun withdrawInvite(api: SyncClient, clubId: UUID, row: ClubInviteRow) {
    api.revokeClubInvite(clubId = clubId, id = row.id)
}

/**
 * Adds one to the reload counter; readers of that state see the new value on their next
 * recomposition.
 */
private suspend fun reloadInvites(reloads: MutableState<Int>) {
    setClubInvitesReloads(reloads, clubInvitesReloads(reloads) + 1)
}

/**
 * Fetches the page after the last loaded one and appends it. After the first load (page 1) a tap
 * asks for page 2; on success the entries grow by that page, older takes the page's flag, and the
 * page number becomes 2.
 */
private suspend fun loadClubHistory(
    api: SyncClient,
    clubId: UUID,
    pageNumber: MutableState<Int>,
    entries: MutableState<List<ClubHistoryEntry>>,
    older: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    // A failed fetch leaves the list and page number as they are.
    val page = runCatching {
        api.fetchClubHistory(clubId = clubId, page = clubHistoryPageNumber(pageNumber) + 1)
    }.getOrNull()
    if (page != null) {
        setClubHistoryEntries(entries, clubHistoryEntries(entries) + page.entries)
        setClubHistoryOlder(older, page.older)
        setClubHistoryPageNumber(pageNumber, clubHistoryPageNumber(pageNumber) + 1)
    }
    // Reached on success and failure alike, which re-enables the Older button.
    setClubHistoryLoading(loading, false)
}

/**
 * Plain read and write of the counter, used by reloadInvites.
 */
private fun clubInvitesReloads(state: MutableState<Int>): Int = state.value
private fun setClubInvitesReloads(state: MutableState<Int>, value: Int) {
    state.value = value
}
