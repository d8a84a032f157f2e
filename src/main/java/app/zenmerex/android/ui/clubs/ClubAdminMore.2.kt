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

/** The catalog of zones offered for a club. */
val knownClubZones: List<String> by lazy { AppLaunchFlags.stringArray("--clubZones") ?: TimeZoneChooser.knownZones }
private fun clubRenameSheetName(nameState: MutableState<String>): String = nameState.value
private fun clubRenameSheetName(nameState: MutableState<String>, v: String) {
    nameState.value = v
}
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
    // An empty or unchanged name closes the sheet without any request.
    if (trimmed.isEmpty() || trimmed == current) {
        onDismiss()
    } else {
        scope.launch {
            busyState.value = true
            client.updateClub(clubId, trimmed)
                .onSuccess { json ->
                    busyState.value = false
                    // The name echoed by the server wins over the local input; the trimmed input
                    // is used only if the response has no "name" primitive.
                    onRenamed(json["name"]?.jsonPrimitive?.content ?: trimmed)
                    onDismiss()
                }
                .onFailure { e ->
                    failureState.value = e.message ?: "Couldn't save"
                    busyState.value = false
                }
        }
    }
}

/**
 * Returns the zones whose IDs contain the trimmed query, keeping catalog order.
 */
internal fun filterZones(
    all: List<String>,
    query: String,
): List<String> {
    val q = query.trim()
    // A blank or whitespace-only query returns the whole catalog in its original order.
    if (q.isEmpty()) return all
    return all.filter {
        // Underscores are also matched as spaces, so the query "new york" finds
        // "America/New_York". Matching ignores case.
        it.contains(q, ignoreCase = true) || it.replace('_', ' ').contains(q, ignoreCase = true)
    }
}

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
    val runner = rememberAdminRunner()
    var query by remember { mutableStateOf("") }
    var chosen by remember { mutableStateOf<String?>(null) }
    // A zone picked in this view overrides the caller's current zone for highlighting, without
    // waiting for a refreshed value.
    val shownCurrent = chosen ?: current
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
        if (shown.isEmpty()) {
            item { Text("No matching time zones.", style = AppTheme.Typography.secondary, modifier = Modifier.padding(24.dp)) }
        } else {
            items(shown) { zone ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable {
                            chosen = zone
                            // The tapped zone is highlighted before parsing. An ID that ZoneId.of
                            // rejects stays highlighted, but no update is sent and onChanged does
                            // not run.
                            val parsed = runCatching { ZoneId.of(zone) }.getOrNull() ?: return@clickable
                            // With no client, onChanged still runs, although nothing was saved.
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
