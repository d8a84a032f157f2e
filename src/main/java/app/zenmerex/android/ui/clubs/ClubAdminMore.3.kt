package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import java.util.UUID

// This part of the clubs admin screen builds the time-zone picker: a header,
// the search field, and one banded row per zone plus a footer.

private fun LazyListScope.clubTimeZoneViewLambda39(
    shown: List<String>,
    queryState: MutableState<String>,
    runner: AdminRunner,
    shownCurrent: String,
    client: SyncClient?,
    clubId: UUID,
    onChanged: (String) -> Unit,
    chosenState: MutableState<String>,
) {
    bandedPlainRow("head") {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            AppText("Time zone", style = AppTheme.Typography.pageTitle)
            ZoneSearchField(
                query = queryState.value,
                onChange = { queryState.value = it }
            )
        }
    }
    // Row keys are "zone-" plus the zone name, so `shown` must not contain duplicates, because
    // lazy list keys must be unique.
    shown.forEachIndexed { index, tz ->
        bandedRow("zone-$tz", isFirst = index == 0) {
            // Rows are disabled while the runner is busy, so a second save cannot start before the
            // first finishes.
            Row(
                modifier = Modifier
                    .clickable(
                        enabled = !runner.busy,
                        role = Role.Button
                    ) {
                        // Tapping the zone that is already current does nothing, so no save is
                        // sent for an unchanged value.
                        if (tz == shownCurrent) return@clickable
                        // Without a client the tap is silently ignored.
                        val c = client ?: return@clickable
                        runner.run(clubTimeZoneViewSave(
                            client = c, clubId = clubId,
                            currentName = tz, onChosen = { chosenState.value = it }
                        ), onChanged)
                    }
                    .clubMenuRow(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Underscores are shown as spaces, e.g. "America/New_York" becomes "America/New
                // York".
                AppText(
                    text = tz.replace('_', ' '),
                    style = AppTheme.Typography.body,
                    modifier = Modifier.weight(1f)
                )
                // The check mark follows `shownCurrent`, the same value that blocks re-saving.
                if (tz == shownCurrent) {
                    AppIcon(
                        icon = Lucide.Check,
                        contentDescription = "Current",
                        tint = AppTheme.Palette.textPrimary,
                        size = AppTheme.Typography.body
                    )
                }
            }
        }
    }
    bandedPlainRow("footer", content = clubAdminMoreFooterLambda)
}
