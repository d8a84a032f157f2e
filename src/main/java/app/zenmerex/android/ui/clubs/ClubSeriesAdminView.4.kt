package app.zenmerex.android.ui.clubs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import app.zenmerex.android.sync.DayField
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AskAndActSheetBody
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import java.time.LocalDate
import java.util.UUID

@Composable
fun NewSeriesSheet(
    clubId: UUID,
    onDismiss: () -> Unit,
    onCreated: (SeriesSummary) -> Unit,
    client: SyncClient? = null,
) {
    ClubSheet(onDismiss) { modifier ->
        NewSeriesSheetContent(clubId, onDismiss, onCreated, client, modifier)
    }
}

@Composable
fun NewSeriesSheetContent(
    clubId: UUID,
    onDismiss: () -> Unit,
    onCreated: (SeriesSummary) -> Unit,
    client: SyncClient? = null,
    modifier: Modifier = Modifier,
    initialName: String = "",
    initialMode: ReleaseMode? = null,
) {
    val runner = rememberAdminRunner()
    // Initial values are read only once; later changes to initialName or initialMode are ignored.
    var name by remember { mutableStateOf(initialName) }
    var mode by remember { mutableStateOf(initialMode) }
    var firstOpens by remember { mutableStateOf<LocalDate?>(null) }
    var cadence by remember { mutableStateOf<Int?>(null) }
    var openDays by remember { mutableStateOf<Int?>(null) }
    var opens by remember { mutableStateOf<LocalDate?>(null) }
    var closes by remember { mutableStateOf<LocalDate?>(null) }

    // No schedule until a release mode is picked; unset entry days are kept as they are.
    val schedule: SeriesSchedule? = mode?.let {
        SeriesSchedule(
            it,
            firstOpens,
            cadence,
            openDays,
            opens?.let { DayField.Set(it) } ?: DayField.Keep,
            closes?.let { DayField.Set(it) } ?: DayField.Keep,
        )
    }
    // A missing mode gives a null schedule, which keeps the button disabled.
    val canCreate = name.isNotBlank() && schedule?.isComplete == true

    AskAndActSheetBody(
        "New series",
        "",
        runner.error,
        null,
        "Create series",
        Lucide.Plus,
        !canCreate,
        runner.busy,
        "Cancel",
        true,
        onDismiss,
        {
            // Both guards matter: the button is already disabled without a complete schedule, and
            // a missing client makes the create action do nothing, with no error shown.
            val sched = schedule ?: return@AskAndActSheetBody
            if (client == null) return@AskAndActSheetBody
            runner.run {
                val created = client.createClubSeries(clubId, SeriesCreate(name.trim(), sched))
                // After creating, the club is fetched again and the new series is looked up by its
                // root, so onCreated gets the server's summary. If the fetch returns nothing or
                // lacks that root, onCreated is never called.
                pullFresh(client, clubId)?.series
                    ?.firstOrNull { it.root.equals(created.root) }
                    ?.let(onCreated)
                // The created result is the runner's return value, whether or not onCreated fired.
                created
            }
        },
        {
            NameField(name) { name = it }
        },
        {
            ReleaseModeField(mode) { mode = it }
            // Switching modes leaves the other mode's values in state, and they still feed the
            // schedule.
            when (mode) {
                ReleaseMode.DATE -> {
                    DateField("First session", firstOpens) { firstOpens = it }
                    SessionsPerWeekField(cadence) { cadence = it }
                    NonnegativeField("Days before sessions to open entry", openDays, { openDays = it }, italic = true)
                    Text(
                        "Entry opens/closes each turn this many days before the running session. Each session's row names the exact window.",
                        fontStyle = FontStyle.Italic,
                    )
                }
                ReleaseMode.RUNNING -> {
                    DateField("Entry opens", opens) { opens = it }
                    DateField("Entry closes", closes) { closes = it }
                }
                else -> {}
            }
        },
        modifier,
    )
}
