package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppToggle
import java.util.UUID

/** Files the access flag update; does nothing without a client. */
private fun runFlagUpdate(
    client: SyncClient?,
    runner: AdminRunner,
    onChanged: (ClubWorkoutItem) -> Unit,
    clubId: UUID,
    workout: ClubWorkoutItem,
    fresh: MutableState<ClubWorkoutItem>,
    on: Boolean,
) {
    // Without a client nothing is sent and onChanged is never called, so the caller's state stays
    // unchanged.
    val c = client ?: return
    runner.run(flagUpdateRequest(c, clubId, workout, on, fresh), onChanged)
}

/** The add-to-series row; disabled while the runner is busy. */
@Composable
private fun LazyItemScope.addSeriesItem(
    candidates: List<SeriesSummary>,
    runner: AdminRunner,
    adding: MutableState<UUID?>,
) {
    Box(
        modifier = Modifier.padding(horizontal = AppTheme.Spacing.md).padding(top = AppTheme.Spacing.sm),
        contentAlignment = Alignment.TopStart,
    ) {
        // onPick only records the choice in adding; nothing is sent from this row.
        AddToSeries(
            candidates = candidates,
            enabled = !runner.busy,
            onPick = { adding.value = it },
        )
    }
}

/** Closes the confirmation, then files the removal when a client is present. */
private fun removeWorkout(
    client: SyncClient?,
    runner: AdminRunner,
    confirmsRemove: MutableState<Boolean>,
    clubId: UUID,
    workout: ClubWorkoutItem,
    onChanged: (ClubWorkoutItem) -> Unit,
    onRemoved: () -> Unit,
) {
    // Cleared before the client check, so the confirmation closes even when no removal request is
    // filed.
    confirmsRemove.value = false
    val c = client ?: return
    runner.run(
        manageSectionRemove(c, clubId, workout),
        manageSectionRemoved(onChanged, onRemoved),
    )
}

// A toggle row: the shared AppToggle with a title over caption copy.
@Composable
private fun AdminToggleRow(
    title: String,
    detail: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val palette = AppTheme.Palette
    AppToggle(
        checked = checked,
        onChange = onChange,
        modifier = Modifier.clubMenuRow(),
        checkedTint = palette.go,
        enabled = enabled,
        label = {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(title, style = AppTheme.Typography.subheadline)
                AppText(detail, style = AppTheme.Typography.caption, color = palette.inkFaint)
            }
        },
    )
}

/** Caption for the own-dates switch, by whether the workout is in a series
 *  and whether the switch is on. */
fun onItsOwnLine(inSeries: Boolean, on: Boolean): String =
    when {
        // Order matters: this combined case must come before the bare on case, or a series workout
        // with the switch on would get the plain "Open on its own." caption.
        on && inSeries -> "Open in its series and on its own dates too."
        on -> "Open on its own."
        // Reached only when the switch is off, so the series alone decides whether the workout
        // opens.
        inSeries -> "Open only where its series opens it."
        else -> "Not open on its own."
    }
