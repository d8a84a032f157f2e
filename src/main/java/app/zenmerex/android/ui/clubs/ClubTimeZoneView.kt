package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.appBandedList
import java.util.UUID

/** The time zone page's footnote. */
internal val clubAdminMoreFooterLambda: @Composable () -> Unit = ClubAdminMoreSingletons.timeZoneFooterContent

/**
 * The club's time zone: a searchable list of the known zones with the current one checked.
 * Tapping another zone saves it; the check follows the zone the server saved.
 */
@Composable
fun ClubTimeZoneView(
    clubId: UUID,
    clubName: String,
    current: String,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: () -> Unit = {},
    zones: List<String> = knownClubZones,
) {
    val runner = rememberAdminRunner()
    val queryState = remember { mutableStateOf("") }
    // Seeded from the caller's zone once per club; a save writes the zone the server returned.
    val chosenState = remember(clubId) { mutableStateOf(current) }
    val shown = filterZones(zones, queryState.value)
    LazyColumn(modifier = modifier.appBandedList()) {
        clubTimeZoneViewLambda39(
            shown, queryState, runner, chosenState.value, client, clubId,
            {
                // Other club screens read the zone through ClubZones.
                ClubZones.record(chosenState.value, clubId)
                onChanged()
            },
            chosenState,
        )
    }
    AdminRunnerChrome(runner, clubName)
}
