package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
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

/**
 * The new-series sheet's body: the name, how the series opens (one at a time on a rhythm, or on
 * custom dates) and that mode's rows. Create stays disabled until the name is set and the
 * schedule is complete; [onCreated] gets the series the server made.
 */
@Composable
fun NewSeriesSheetContent(
    clubId: UUID,
    onDismiss: () -> Unit,
    onCreated: (SeriesSummary) -> Unit,
    client: SyncClient? = null,
    modifier: Modifier = Modifier,
) {
    val runner = rememberAdminRunner()
    val name = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf<ReleaseMode?>(null) }
    val firstOpens = remember { mutableStateOf<LocalDate?>(null) }
    val cadence = remember { mutableStateOf<Int?>(null) }
    val openDays = remember { mutableStateOf<Int?>(null) }
    val opens = remember { mutableStateOf<LocalDate?>(null) }
    val closes = remember { mutableStateOf<LocalDate?>(null) }
    // No schedule until a mode is picked; each mode sends only its own fields.
    val schedule = mode.value?.let {
        SeriesSchedule(
            it,
            firstOpens.value,
            cadence.value,
            openDays.value,
            opens.value?.let(DayField::Set) ?: DayField.Keep,
            closes.value?.let(DayField::Set) ?: DayField.Keep,
        )
    }
    val canCreate = name.value.isNotBlank() && schedule?.isComplete == true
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
        onDismiss = onDismiss,
        action = {
            val c = client ?: return@AskAndActSheetBody
            val s = schedule ?: return@AskAndActSheetBody
            runner.run({ createNewSeries(onCreated, c, clubId, s, name) })
        },
        field = { NameField(name.value) { name.value = it } },
        extra = { NewSeriesSheetChoices(mode, firstOpens, cadence, openDays, opens, closes) },
        modifier = modifier,
    )
}

private suspend fun createNewSeries(
    onCreated: (SeriesSummary) -> Unit,
    api: SyncClient,
    clubId: UUID,
    schedule: SeriesSchedule,
    nameState: MutableState<String>,
) {
    // Only the trimmed text is sent, e.g. "  Tuesday  " becomes "Tuesday"; the field itself keeps
    // its spaces.
    val name = nameState.value.trim()
    val created = api.createSeries(clubId, name, schedule)
    // Runs only once the server has returned the created series.
    onCreated(created)
}
