/*
 * Builds the admin controls for one workout's live events as rows in a lazy list.
 * rememberClubLiveAdmin creates a ClubLiveAdmin model and fills it once, either from a preview or
 * by calling load. clubLiveAdminSection then turns that model into banded rows: a header with the
 * event count, one row per event, a form for a new event and the club's publishing toggle. Every
 * button and the toggle check the model's runner.busy flag, so they are disabled while an action
 * is running. The new-event pickers write the chosen start instant and end time back into the
 * model before create is called.
 */
package app.zenmerex.android.ui.clubs

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.LiveEventItem
import app.zenmerex.android.sync.LiveEvents
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.live.shareLink
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppTheme.Palette
import app.zenmerex.android.ui.shared.AppTheme.Spacing
import app.zenmerex.android.ui.shared.AppTheme.Typography
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppToggle
import app.zenmerex.android.ui.shared.BandPosition
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import app.zenmerex.android.ui.shared.AppIcon
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Radio
import com.composables.icons.lucide.Share
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

/// The admin section under the Live band: the workout's live events,
/// creating a new live event for it, and the club's "Live screens can be
/// published" setting.
@Composable
fun rememberClubLiveAdmin(
    clubId: UUID,
    workoutId: UUID,
    client: SyncClient?,
    timeZone: String?,
    now: Instant = Instant.now(),
    preview: LiveEvents? = null,
): ClubLiveAdmin {
    // The same runner is handed to the model, and the rows below read its busy flag to disable
    // their controls.
    val runner = rememberAdminRunner()
    val zone = ClubSchedule.of(clubId, timeZone).zone
    // Only workoutId and zone are keys here. A new clubId, client or now keeps the existing model,
    // because those values are captured only when it is constructed. A change of zone builds a
    // fresh model.
    val model = remember(workoutId, zone) {
        ClubLiveAdmin(clubId, workoutId, client, runner, zone, now)
    }
    // This is keyed on the model, so the fill runs once for each model instance. When a preview is
    // given, load is not called.
    LaunchedEffect(model) {
        if (preview != null) model.show(preview) else model.load()
    }
    return model
}

fun LazyListScope.clubLiveAdminSection(live: ClubLiveAdmin) {
    // The count badge is null when there are no events, so an empty list shows no "0". For
    // example, three events show "3".
    menuHeader("Live", live.events.takeIf { it.isNotEmpty() }?.size?.toString(), "band-live")
    live.events.forEachIndexed { index, event ->
        bandedRow("live-${event.id}", leadingRule = index == 0) {
            LiveEventAdminRow(live, event)
        }
    }
    // With no event rows above it, the new-event row is first in the band, so it draws the leading
    // rule instead.
    bandedRow("live-new", leadingRule = live.events.isEmpty()) {
        NewLiveEvent(live)
    }
    bandedRow("live-publishing", position = BandPosition.Last) {
        // The toggle stays disabled until the model has loaded, so it can't be flipped away from
        // its initial value before the real setting is in.
        AppToggle(
            checked = live.publishing,
            onCheckedChange = { live.allowPublishing(it) },
            onColor = Palette.go,
            enabled = !live.runner.busy && live.loaded,
            modifier = Modifier.clubMenuRow(),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.hairline)) {
                AppText("Live screens can be published", style = Typography.subheadline)
                AppText(
                    if (live.publishing) {
                        "A live event's screen can be shared with anyone, signed in or not. A club setting."
                    } else {
                        "Live screens are for members only. A club setting."
                    },
                    style = Typography.caption,
                    color = Palette.inkFaint,
                )
            }
        }
    }
}

@Composable
private fun LiveEventAdminRow(live: ClubLiveAdmin, event: LiveEventItem) {
    Column(Modifier.clubMenuRow(), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            if (event.open) AppTag(text = "LIVE", kind = TagKind.Accent, icon = Lucide.Radio)
            AppText(
                ClubLiveWindow.window(event.opensAt, event.closesAt, live.zone),
                style = Typography.subheadline.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
            )
        }
        val context = LocalContext.current
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
            // One button serves both cases: an open event is offered "End now" and any other event
            // "Remove", and both call end.
            AppButton(
                if (event.open) "End now" else "Remove",
                onClick = { live.end(event) },
                variant = ButtonVariant.Secondary,
                size = ButtonSize.Small,
                enabled = !live.runner.busy,
            )
            // This button appears only when the club allows publishing. The second argument is
            // true when the event has no public URL yet, which means this tap asks to publish it.
            if (live.publishing) {
                AppButton(
                    if (event.publicUrl == null) "Publish" else "Unpublish",
                    onClick = { live.publish(event, event.publicUrl == null) },
                    variant = ButtonVariant.Secondary,
                    size = ButtonSize.Small,
                    enabled = !live.runner.busy,
                )
            }
            // Share is icon-only, so it carries a spoken label.
            event.publicUrl?.let { url ->
                AppButton(
                    onClick = { shareLink(context, url) },
                    modifier = Modifier.semantics { contentDescription = "Share" },
                    variant = ButtonVariant.Secondary,
                    size = ButtonSize.Small,
                    enabled = !live.runner.busy,
                ) { AppIcon(Lucide.Share, null) }
            }
        }
    }
}

@Composable
private fun NewLiveEvent(live: ClubLiveAdmin) {
    val context = LocalContext.current
    val zone = live.zone
    // startMoment is captured during composition from the current opens. Both dialogs use it for
    // their initial values and to keep the part that isn't being edited.
    val startMoment = live.opens.atZone(zone)

    Column(Modifier.clubMenuRow(), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        PickerRow("Starts") {
            PickerChip("Starts, date", ClubLiveWindow.day(live.opens, zone)) {
                // The dialog's months are zero-based, hence monthValue - 1 going in and m + 1
                // coming out. For example, picking March yields m = 2, which is stored as month 3.
                // The time of day is kept from startMoment and resolved in the club zone.
                DatePickerDialog(
                    context,
                    { _, y, m, d ->
                        live.opens = LocalDate.of(y, m + 1, d)
                            .atTime(startMoment.toLocalTime()).atZone(zone).toInstant()
                    },
                    startMoment.year, startMoment.monthValue - 1, startMoment.dayOfMonth,
                ).show()
            }
            PickerChip("Starts, time", ClubLiveWindow.clock(live.opens, zone)) {
                // This keeps the date of startMoment and replaces only the hour and minute,
                // resolved in the club zone. The final true requests a 24-hour clock.
                TimePickerDialog(
                    context,
                    { _, h, m ->
                        live.opens = startMoment.toLocalDate().atTime(h, m).atZone(zone).toInstant()
                    },
                    startMoment.hour, startMoment.minute, true,
                ).show()
            }
        }
        // The end has only a time chip and no date chip, because closes holds a LocalTime while
        // opens is a full Instant.
        PickerRow("Ends") {
            PickerChip("Ends, time", ClubLiveWindow.hm.format(live.closes)) {
                TimePickerDialog(
                    context,
                    { _, h, m -> live.closes = LocalTime.of(h, m) },
                    live.closes.hour, live.closes.minute, true,
                ).show()
            }
        }
        // create is called with whatever opens and closes the pickers above have left in the
        // model.
        AppButton(
            "Make it live",
            onClick = { live.create() },
            variant = ButtonVariant.Primary,
            fullWidth = true,
            enabled = !live.runner.busy,
        )
        AppText(
            "During the window, members who start this workout show up on its live screen.",
            style = Typography.caption,
            color = Palette.inkFaint,
        )
    }
}

/// A labeled row of the event's time chips.
@Composable
private fun PickerRow(title: String, chips: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        // The title takes all the remaining width, which pushes the chips to the row's end.
        AppText(title, Modifier.weight(1f), style = Typography.subheadline)
        chips()
    }
}

/// The CompactPicker chip face that opens the native picker, with a button
/// role and a spoken label that includes the value, so a screen-reader user
/// knows what's being edited and what it currently holds.
@Composable
private fun PickerChip(label: String, value: String, onClick: () -> Unit) {
    // The spoken label joins the label and the current value. For example, "Starts, time" with a
    // value of 18:30 is read as "Starts, time, 18:30".
    CompactPickerFace(value, Modifier.clickable(role = Role.Button, onClick = onClick)
        .semantics { contentDescription = "$label, $value" })
}
