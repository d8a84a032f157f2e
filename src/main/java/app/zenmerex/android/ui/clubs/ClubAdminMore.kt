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

/** The club series details sheet's footer, naming both audiences. */
private const val SERIES_DETAILS_FOOTER =
    "Members see the name on the club page and the description on the series page."

/**
 * The known IANA region zones, built from the platform's own zone database; `Etc/` and
 * `SystemV/` entries and names without a region are left out, and the rest is sorted.
 */
private val knownClubZones: List<String> by lazy {
    // Example: "Europe/Paris" is kept, while "UTC" (no slash) and "Etc/GMT+1" are dropped.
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
    val name = remember { mutableStateOf(current) }
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A whitespace-only name trims to empty and counts as no name.
    val trimmed = name.value.trim()

    fun rename() {
        val api = client ?: return
        // The busy check stops a second tap from launching a second rename. Empty or unchanged
        // names are ignored, matching commitDisabled.
        if (trimmed.isEmpty() || trimmed == current || busy.value) return
        busy.value = true
        failure.value = null
        scope.launch {
            try {
                api.renameClub(clubId, trimmed)
                // The caller's refresh finishes before the sheet closes. If it throws, the sheet
                // stays open and shows the failure.
                onRenamed()
                onDismiss()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the sheet mid-request isn't shown as a
                // failure; the finally block still clears busy.
                throw e
            } catch (e: Throwable) {
                failure.value = (e as? SyncError)?.serverDetail ?: "Couldn’t rename the club."
            } finally {
                busy.value = false
            }
        }
    }

    AskAndActSheet(
        title = "Club name",
        body = "Every member sees it, on the club page and on every board.",
        failure = failure.value,
        null,
        commitLabel = "Rename",
        commitIcon = Lucide.Check,
        commitDisabled = trimmed.isEmpty() || trimmed == current,
        loading = busy.value,
        closeLabel = "Cancel",
        true,
        onDispose = onDismiss,
        onCommit = { rename() },
        {
            FormField("Name") {
                FormInputField(name, "Name", InputKind.Plain)
            }
        },
    )
}
