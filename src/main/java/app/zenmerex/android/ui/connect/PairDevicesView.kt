package app.zenmerex.android.ui.connect

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.zenmerex.android.ble.HRMState
import app.zenmerex.android.ble.PM5ConnectionState
import app.zenmerex.android.domain.PendingStart
import app.zenmerex.android.domain.TemplateStanding
import app.zenmerex.android.persistence.DeviceKind
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.LoadingRows
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.WorkoutRowPart
import app.zenmerex.android.ui.shared.WorkoutRowView
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appSectionBody
import com.composables.icons.lucide.Heart
import com.composables.icons.lucide.Infinity
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.RadioTower

/**
 * Why scanning is blocked, if it is: a missing permission (Nearby devices from SDK 31, Location below
 * that) or Location switched off. Null when nothing blocks the scan.
 */
fun blockedReason(
    ergState: PM5ConnectionState,
    locationOff: Boolean,
    sdkInt: Int = Build.VERSION.SDK_INT,
): BlockedScan? = when {
    // Checked before locationOff, so a missing permission is reported even when Location is also
    // off.
    ergState == PM5ConnectionState.Unauthorized -> BlockedScan(
        headline = "Permission needed",
        explanation = if (sdkInt >= 31)
            "ZenmeRex needs Nearby devices to find your erg over Bluetooth. Nothing else uses it."
        else
            "On this version of Android, finding your erg over Bluetooth needs Location access. " +
                "ZenmeRex never reads where you are.",
        action = "Allow access",
    )
    // Reached only while the permission is granted. Its action goes through the same fixAccess
    // callback.
    locationOff -> BlockedScan(
        headline = "Location is off",
        explanation = "On this version of Android, Bluetooth can only find your erg while Location is on.",
        action = "Turn on Location",
    )
    else -> null
}

/** Given what you just asked for, say what will happen. */
fun subhead(pendingStart: PendingStart?): String = if (pendingStart != null)
    "Choose your erg, then Pair — ${pendingStart.what} starts as soon as it connects."
else "Choose what to use, then Pair. Nothing connects until you do."

/**
 * Whether confirming completes a held start: only when a start is held, and then either nothing
 * changes or the changes connect an erg.
 */
fun completesAStart(held: Boolean, hasChanges: Boolean, connectsAnErg: Boolean): Boolean =
    held && (!hasChanges || connectsAnErg)

/**
 * Used only when blockedReason returns null, so PoweredOff shows a headline with no action button.
 */
fun headline(ergState: PM5ConnectionState): String = when (ergState) {
    PM5ConnectionState.PoweredOff -> "Bluetooth is off"
    PM5ConnectionState.Unauthorized -> "Permission needed"
    else -> "Looking for your erg and your strap…"
}

/**
 * Pair devices: lists nearby ergs and heart-rate straps. You choose on the row, and a change only
 * takes effect when you confirm.
 */
@Composable
fun PairDevicesView(
    state: PairingState,
    modifier: Modifier = Modifier,
    actions: PairingActions = object : PairingActions {},
    pendingStart: PendingStart? = null,
    /** Standing of the template a held start would begin, shown in its header. */
    heldStanding: TemplateStanding? = null,
) {
    // The same rows feed both layouts below. Connected and discovered together always cover every
    // row.
    val rows = pairingRows(state)
    val connected = rows.filter { it.isConnected }
    val discovered = rows.filter { !it.isConnected }

    // Each kind's choice changes only in response to a tap, and is reconciled with the rows that are
    // here now before it is read.
    var ergChoice by remember { mutableStateOf(PairingChoice()) }
    var hrmChoice by remember { mutableStateOf(PairingChoice()) }

    val ergRows = rows.filter { it.kind == DeviceKind.Erg }
    val hrmRows = rows.filter { it.kind == DeviceKind.HeartRate }
    // Reconciled on every composition, so a chosen device that is no longer listed stops counting
    // toward the changes.
    val ergNow = ergChoice.refresh(ergRows.firstOrNull { it.isConnected }?.id, ergRows.map { it.candidate })
    val hrmNow = hrmChoice.refresh(hrmRows.firstOrNull { it.isConnected }?.id, hrmRows.map { it.candidate })

    fun chosen(r: PairingRow): Boolean =
        (if (r.kind == DeviceKind.Erg) ergNow.chosen else hrmNow.chosen) == r.id

    fun choose(r: PairingRow) {
        when (r.kind) {
            // Toggles from the reconciled value rather than the stored one, so a tap acts on what
            // the row showed.
            DeviceKind.Erg -> ergChoice = ergNow.toggle(r.id)
            DeviceKind.HeartRate -> hrmChoice = hrmNow.toggle(r.id)
        }
    }

    // What confirming will change: connect the chosen, disconnect the rest.
    val willConnect = rows.filter { chosen(it) && !it.isConnected }
    // Each kind holds a single chosen id, so choosing a different erg also puts the connected erg
    // here.
    val willDisconnect = rows.filter { it.isConnected && !chosen(it) }
    val hasChanges = willConnect.isNotEmpty() || willDisconnect.isNotEmpty()
    // Worked example: with a held start and no changes this is true, but the button stays disabled
    // and the caption asks for an erg. With a held start where only a strap would connect, it is
    // false and the label reads "Pair 1 device".
    val finishes = completesAStart(pendingStart != null, hasChanges,
        willConnect.any { it.kind == DeviceKind.Erg })

    Column(
        modifier
            .fillMaxWidth()
            .appGround()
            .verticalScroll(rememberScrollState()),
    ) {
        // A held start shows what it will start.
        pendingStart?.let { HeldStartHeader(it, heldStanding) }
        StatusRow(state.ergState, pendingStart, state.locationOff, actions::fixAccess)

        // Once anything is connected, rows are grouped by connection instead of by kind.
        if (connected.isNotEmpty()) {
            // Connected — confirming disconnects the deselected ones.
            SectionBand("Connected", connected.size.toString())
            // The connected section shows each row's live fact and never the "Known" tag.
            Rows(connected, true, ::chosen, ::choose)
            if (discovered.isNotEmpty()) {
                SectionBand("Other nearby", "${discovered.size} found")
                Rows(discovered, false, ::chosen, ::choose)
            }
        } else {
            // Nothing connected — browse all nearby, split by type.
            KindSection("Erg", ergRows, ::chosen, ::choose)
            KindSection("Heart rate", hrmRows, ::chosen, ::choose)
        }

        Footer(
            hasChanges = hasChanges,
            willConnect = willConnect.size,
            willDisconnect = willDisconnect.size,
            finishing = if (finishes) pendingStart?.what else null,
            onPair = {
                // Disconnect first, then connect.
                willDisconnect.forEach { when (it.kind) {
                    DeviceKind.Erg -> actions.forgetErg()
                    DeviceKind.HeartRate -> actions.forgetHRM()
                } }
                willConnect.forEach {
                    when (it.kind) {
                        // Only a device still listed in state with this id is connected. If none
                        // matches, no connect call is made.
                        DeviceKind.Erg -> state.ergs.firstOrNull { d -> d.id == it.id }?.let(actions::connectErg)
                        DeviceKind.HeartRate -> state.hrms.firstOrNull { d -> d.id == it.id }?.let(actions::connectHRM)
                    }
                    // Recorded as known for every row in willConnect, so the row shows "Known"
                    // when it is discovered again.
                    actions.remember(it.id, it.name, it.kind)
                }
                actions.dismiss()
            },
        )
    }
}

/** The workout a held start will begin: its template row when it has one, otherwise its name. */
@Composable
private fun HeldStartHeader(pending: PendingStart, standing: app.zenmerex.android.domain.TemplateStanding? = null) {
    // A template gets the full workout row. Without one, the name is shown beside an infinity
    // icon.
    val t = pending.template
    if (t != null) {
        WorkoutRowView(t, "Custom", Modifier
            .fillMaxWidth()
            .background(AppTheme.Palette.surface)
            .appSectionBody(),
            part = WorkoutRowPart.Face,
            lastUsed = standing?.lastUsed, lastUsedZone = standing?.lastUsedZone,
            standing = standing)
    } else Row(
        Modifier
            .fillMaxWidth()
            .background(AppTheme.Palette.surface)
            .appSectionBody(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(Lucide.Infinity, null, tint = AppTheme.Palette.inkMuted)
        AppText(pending.what, style = AppTheme.Typography.headline, color = AppTheme.Palette.textPrimary)
    }
    HairlineDivider(AppTheme.Palette.separator)
}

@Composable
private fun StatusRow(
    ergState: PM5ConnectionState,
    pendingStart: PendingStart?,
    locationOff: Boolean = false,
    onFixAccess: () -> Unit = {},
) {
    val blocked = blockedReason(ergState, locationOff)
    Column(Modifier.fillMaxWidth().padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight)) {
        // A blocked scan's headline takes precedence over the connection-state headline.
        AppText(blocked?.headline ?: headline(ergState), style = AppTheme.Typography.headline,
            color = AppTheme.Palette.textPrimary)
        // A blocked scan explains its own cause instead of the usual subhead.
        AppText(blocked?.explanation ?: subhead(pendingStart), style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary)
        blocked?.let {
            AppButton(it.action, onFixAccess, modifier = Modifier.padding(top = AppTheme.Spacing.xs),
                variant = ButtonVariant.Secondary)
        }
    }
}

/** The label of the primary action: says what will happen. */
fun buttonTitle(hasChanges: Boolean, willConnect: Int, finishing: String? = null): String = when {
    // Finishing is checked first, so a completed start always names the workout. It is non-null
    // only when completesAStart held and a start is pending.
    finishing != null -> "Pair and start $finishing"
    !hasChanges -> "Pair"
    // There are changes, but none of them connect anything, so they can only be disconnects.
    willConnect == 0 -> "Disconnect"
    else -> "Pair $willConnect device" + if (willConnect == 1) "" else "s"
}

/** What the button will do, in one short line so the label can stay terse. */
fun buttonCaption(hasChanges: Boolean, willConnect: Int, willDisconnect: Int,
                  completesAStart: Boolean = false): String = when {
    // With nothing to change, the caption still explains the held start while the button stays
    // disabled.
    !hasChanges -> if (completesAStart) "Choose an erg above to pair and start." else "Choose something to change, or close."
    willConnect == 0 -> "Disconnects and closes."
    completesAStart -> if (willDisconnect > 0) "Connects, drops what you deselected, and starts." else "Connects and starts."
    willDisconnect > 0 -> "Connects, drops what you deselected, and closes."
    else -> "Connects and closes."
}

@Composable
private fun Footer(hasChanges: Boolean, willConnect: Int, willDisconnect: Int,
                   finishing: String?, onPair: () -> Unit) {
    // The button names what will happen and the caption says the rest.
    Column(
        Modifier
            .fillMaxWidth()
            .appSectionBody(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Disabled whenever there is nothing to change, even while a start is held.
        AppButton(buttonTitle(hasChanges, willConnect, finishing), onClick = onPair, variant = ButtonVariant.Primary, fullWidth = true, enabled = hasChanges)
        AppText(buttonCaption(hasChanges, willConnect, willDisconnect, completesAStart = finishing != null),
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary, textAlign = TextAlign.Center)
    }
}

@Composable
private fun KindSection(
    title: String,
    rows: List<PairingRow>,
    chosen: (PairingRow) -> Boolean,
    onChoose: (PairingRow) -> Unit,
) {
    // An empty kind shows no count badge.
    SectionBand(title, if (rows.isEmpty()) null else "${rows.size} found")
    // While a kind has found nothing, a placeholder in the shape of the rows that will arrive.
    if (rows.isEmpty()) Column(Modifier.fillMaxWidth().appSectionBody()) { LoadingRows(2) } else {
        Rows(rows, connected = false, chosen, onChoose)
    }
}

@Composable
private fun Rows(
    rows: List<PairingRow>,
    connected: Boolean,
    chosen: (PairingRow) -> Boolean,
    onChoose: (PairingRow) -> Unit,
) {
    Column(Modifier.fillMaxWidth().appSectionBody(horizontal = 0.dp)) {
        // Dividers go only between rows, never above the first.
        rows.forEachIndexed { i, r ->
            if (i > 0) HairlineDivider(AppTheme.Palette.separator)
            // Read once so the selection mark and the selected semantics always agree.
            val isChosen = chosen(r)
            DeviceRow(
                icon = if (r.kind == DeviceKind.Erg) Lucide.RadioTower else Lucide.Heart,
                name = r.name,
                rssi = r.rssi,
                iconTint = if (r.kind == DeviceKind.Erg) AppTheme.Palette.accent else AppTheme.Palette.heart,
                detail = r.liveFact.takeIf { connected },
                badge = "Known".takeIf { r.isKnown && !connected },
                modifier = Modifier
                    .fillMaxWidth()
                    // The whole row is the control; role and selected expose it to accessibility services.
                    .clickable(interactionSource = null, indication = null, role = Role.Button) { onChoose(r) }
                    .semantics { selected = isChosen }
                    .padding(AppTheme.Spacing.md),
                accessory = { SelectionMark(isChosen) },
            )
        }
    }
}

/** One row per discovered erg and strap, marking which are connected and which are already known. */
fun pairingRows(state: PairingState): List<PairingRow> {
    // An erg counts as connected as soon as it is Connected, before any data streams. A strap
    // counts only while Streaming.
    val connectedErgName = when (val s = state.ergState) {
        is PM5ConnectionState.Streaming -> s.name
        is PM5ConnectionState.Connected -> s.name
        else -> null
    }
    val connectedHrmName = (state.hrmState as? HRMState.Streaming)?.name
    val ergFact = when (state.ergState) {
        is PM5ConnectionState.Streaming -> "Live data is flowing"
        is PM5ConnectionState.Connected -> "Establishing data subscriptions…"
        else -> null
    }
    // A streaming strap with no bpm reading yet shows "Connected".
    val hrmFact = (state.hrmState as? HRMState.Streaming)?.let { s -> s.bpm?.let { "$it bpm" } ?: "Connected" }
    // Prefer the known connected id; otherwise match the connected name against what was discovered.
    val connectedErgId = connectedErgName?.let { name ->
        state.connectedErgId ?: state.ergs.firstOrNull { it.name == name }?.id
    }
    // When several discovered straps share the name, the first one wins.
    val connectedHrmId = connectedHrmName?.let { name ->
        state.connectedHrmId ?: state.hrms.firstOrNull { it.name == name }?.id
    }
    val ergs = state.ergs.map {
        PairingRow(it.id, DeviceKind.Erg, it.name, it.rssi, it.id == connectedErgId,
            state.known.contains(it.id), ergFact)
    }
    val hrms = state.hrms.map {
        PairingRow(it.id, DeviceKind.HeartRate, it.name, it.rssi, it.id == connectedHrmId,
            state.known.contains(it.id), hrmFact)
    }
    // Ergs come before straps, which sets the display order and the order of connect calls.
    return ergs + hrms
}

/** The id that would be picked from these rows without a tap. */
fun autoPick(rows: List<PairingRow>): String? = PairingChoice.autoPick(rows.map { it.candidate })
