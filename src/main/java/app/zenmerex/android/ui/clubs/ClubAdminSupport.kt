/*
 * Shared Compose building blocks for the club-admin screens: alerts, full-screen sheets, setting,
 * choice, date and day-count rows, and small text formatters. An AdminRunner from
 * rememberAdminRunner feeds AdminRunnerChrome, which turns the runner's error into a ClubAlert and
 * its drops into a DropsResultsSheet. That sheet is a ClubSheet dialog whose body lists names
 * inside a ClubMenuSection. The row composables share the clubMenuRow modifier, so they have the
 * same width, height floor and padding. The remaining helpers (dayCount, ordinal, dropsHeadline,
 * clubWebPath) build strings from plain values.
 */
package app.zenmerex.android.ui.clubs

import android.app.DatePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.ColumnScope
import app.zenmerex.android.ui.shared.AlertButton
import app.zenmerex.android.ui.shared.AppAlert
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppMenuChip
import app.zenmerex.android.ui.shared.AppMenuChipSize
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AskAndActSheetBody
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.InitialsAvatar
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.ui.shared.MenuSection
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.sheetWindowInsets
import com.composables.icons.lucide.Calendar
import com.composables.icons.lucide.Circle
import com.composables.icons.lucide.CircleCheck
import com.composables.icons.lucide.CircleX
import com.composables.icons.lucide.ExternalLink
import com.composables.icons.lucide.Lucide
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

// Shared helpers for the club-management surfaces.

private val pickedDay: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)

/** Remember one [AdminRunner] bound to this composition's coroutine scope. */
@Composable
fun rememberAdminRunner(): AdminRunner {
    // rememberCoroutineScope hands back the same scope for as long as this call stays in the
    // composition.
    val scope = rememberCoroutineScope()
    // Keying remember on the scope keeps one runner across recompositions, and only builds a new
    // one if the scope itself changes.
    return remember(scope) { AdminRunner(scope) }
}

/** Show any pending error and the drop-check sheet. */
@Composable
fun AdminRunnerChrome(runner: AdminRunner, subject: String) {
    // With cancelTitle null the alert shows only the OK button. Both callbacks clear runner.error,
    // and clearing it removes the alert on the next recomposition.
    runner.error?.let { message ->
        ClubAlert(
            title = "Something went wrong",
            message = message,
            confirmTitle = "OK",
            onCancel = { runner.error = null },
            onConfirm = { runner.error = null },
            cancelTitle = null,
        )
    }
    // Confirm goes to runner.confirmDrops(), while dismiss only clears drops. runner.busy is
    // passed through so the sheet can show progress while the confirm runs.
    runner.drops?.let { pending ->
        DropsResultsSheet(
            names = pending.names,
            subject = subject,
            onConfirm = { runner.confirmDrops() },
            onDismiss = { runner.drops = null },
            busy = runner.busy,
        )
    }
}

/** An alert with a confirm action, an optional alternate action and an
 * optional cancel action. */
@Composable
fun ClubAlert(
    title: String,
    message: String?,
    confirmTitle: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    destructive: Boolean = false,
    cancelTitle: String? = "Cancel",
    alternateTitle: String? = null,
    onAlternate: () -> Unit = {},
) {
    // Buttons go in a fixed order: the confirm button, then the optional alternate, then the
    // optional cancel button.
    val buttons = buildList {
        add(
            AlertButton(
                confirmTitle,
                role = if (destructive) AlertButton.Role.Destructive else AlertButton.Role.Default,
                action = onConfirm,
            )
        )
        // A null alternateTitle leaves the button out, so the default onAlternate is never
        // reached.
        if (alternateTitle != null) {
            add(
                AlertButton(
                    alternateTitle,
                    role = AlertButton.Role.Default,
                    action = onAlternate,
                )
            )
        }
        // A null cancelTitle removes the visible cancel button. onCancel still runs when the alert
        // is dismissed, because it is also passed as onDismiss below.
        if (cancelTitle != null) {
            add(
                AlertButton(
                    cancelTitle,
                    role = AlertButton.Role.Cancel,
                    action = onCancel,
                )
            )
        }
    }
    // Dismissing the alert (a tap outside, or back) counts as cancel, even for alerts that have no
    // cancel button.
    AppAlert(
        title = title,
        message = message,
        buttons = buttons,
        onDismiss = onCancel,
    )
}

/** Present [content] in a full-screen dialog, inset by the sheet window insets. */
@Composable
fun ClubSheet(
    onDismiss: () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog span the whole window.
    // decorFitsSystemWindows = false leaves the system-bar insets to the content, which handles
    // them through sheetWindowInsets.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The sized and inset modifier is handed to content instead of being applied here, so
        // content chooses which of its own nodes receives it.
        content(Modifier.fillMaxSize().sheetWindowInsets())
    }
}

/** The drop-check sheet: lists the people whose results would stop counting
 * in [subject]. */
@Composable
fun DropsResultsSheet(
    names: List<String>,
    subject: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    busy: Boolean = false,
) {
    // The sheet's dismiss and the body's Cancel button both call the same onDismiss.
    ClubSheet(onDismiss = onDismiss) { modifier ->
        DropsResultsSheetContent(
            names = names,
            subject = subject,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            busy = busy,
            modifier = modifier,
        )
    }
}

/**
 * The sheet body without the dialog wrapper. It takes the dialog's modifier, so it can also be
 * placed on its own.
 */
@Composable
fun DropsResultsSheetContent(
    names: List<String>,
    subject: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    busy: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The primary action is labelled "Change the dates" and calls onConfirm. disabled is always
    // false here, so only busy can hold the action back.
    AskAndActSheetBody(
        "Results would drop",
        "",
        null,
        null,
        actionTitle = "Change the dates",
        actionIcon = Lucide.Calendar,
        disabled = false,
        busy = busy,
        dismissTitle = "Cancel",
        onDismiss = onDismiss,
        action = onConfirm,
        field = null,
        modifier = modifier,
        extra = {
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // The headline follows the number of names. For example, three names and subject
                // "Spring ladder" give "3 results stop counting in Spring ladder".
                AppText(
                    dropsHeadline(names.size, subject),
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                )
                // bleed(md) widens the section by md on each side, so its rows reach into the
                // sheet's padding, while the space reported to the layout stays the same.
                ClubMenuSection(
                    title = null,
                    modifier = Modifier.bleed(AppTheme.Spacing.md),
                ) {
                    // A divider goes before every row except the first, so n names give n − 1
                    // dividers. An empty list leaves the section with no rows.
                    names.forEachIndexed { index, name ->
                        if (index > 0) ClubMenuDivider()
                        // Each name row uses clubMenuRow, so it has the same height floor and
                        // padding as the other menu rows.
                        Row(
                            modifier = Modifier.clubMenuRow(),
                            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            InitialsAvatar(name, tint = AppTheme.Palette.textSecondary)
                            AppText(name, style = AppTheme.Typography.subheadline)
                        }
                    }
                }
                AppText(
                    "Moving the dates back brings them back.",
                    style = AppTheme.Typography.footnote,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        },
    )
}

/**
 * Only a count of exactly 1 takes the singular. For example, 1 gives "1 result stops counting in
 * X", while 0 or 4 give "0 results…" and "4 results…".
 */
fun dropsHeadline(count: Int, subject: String): String =
    if (count == 1) "1 result stops counting in $subject" else "$count results stop counting in $subject"

/** Delegate to the shared settings/menu section primitive. */
@Composable
fun ClubMenuSection(
    title: String?,
    modifier: Modifier = Modifier,
    detail: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A pass-through, so club screens depend on this name and not directly on MenuSection.
    MenuSection(
        title = title,
        modifier = modifier,
        detail = detail,
        content = content,
    )
}

/** A divider between the rows of a [ClubMenuSection]. */
@Composable
fun ClubMenuDivider() {
    // A pass-through to the shared MenuDivider.
    MenuDivider()
}

/** The menu-row container. The minimum is the floor, not the height: when a
 * row's content outgrows the floor it grows with its own padding. */
fun Modifier.clubMenuRow(): Modifier = fillMaxWidth()
    .heightIn(min = AppTheme.Control.menuRowMin)
    .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm)

/** The tap-target height floor a tappable [ClubSettingRow] takes on top of
 * [clubMenuRow]. `heightIn` (not `height`) keeps it a minimum, so the row can
 * still grow with its text. */
fun Modifier.clubSettingRowFloor(): Modifier =
    heightIn(min = AppTheme.ControlHeight.tap)

/** Let content draw into the padding around the receiver, [horizontal] on
 * each side. */
fun Modifier.bleed(horizontal: Dp): Modifier = layout { measurable, constraints ->
    val extra = horizontal.roundToPx() * 2
    // The child is measured with both width bounds raised by extra = 2 × horizontal. For example,
    // 16 dp at density 2 gives 64 px, so a 300 px max becomes 364 px. An unbounded max is left as
    // is, because adding to it would overflow.
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = constraints.minWidth + extra,
            maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth + extra else constraints.maxWidth,
        )
    )
    // The node reports the child's width minus extra, so the parent sees its usual width. The
    // child's minWidth was raised by extra, so the reported width never falls below the original
    // minimum.
    layout(placeable.width - extra, placeable.height) {
        // Shifting the child left by horizontal splits the overhang evenly, with horizontal on
        // each side.
        placeable.place(-horizontal.roundToPx(), 0)
    }
}

/** A row's symbol tile: the tinted glyph centered on a rounded menu tile. */
@Composable
fun ClubMenuIconTile(icon: ImageVector, tint: Color = AppTheme.Palette.textPrimary) {
    // The fixed tile size, the clip and the background give every row's icon the same rounded
    // square, whatever the glyph.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(AppTheme.Control.menuIconTile)
            .clip(RoundedCornerShape(AppTheme.Radius.sm))
            .background(AppTheme.Palette.menuTile),
    ) {
        // contentDescription is null because the row's title text names the row.
        AppIcon(
            icon,
            contentDescription = null,
            tint = tint,
            font = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold),
            ink = AppTheme.Control.tileGlyphInk,
        )
    }
}

/** A configure-a-club row with a trailing accessory, a navigation chevron by default. */
@Composable
fun ClubSettingRow(
    title: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
    value: String? = null,
    accessory: ClubRowAccessory = ClubRowAccessory.Chevron,
    enabled: Boolean = true,
    tint: Color = AppTheme.Palette.textPrimary,
    // Whether the row also takes the tap-height floor.
    floor: Boolean = true,
) {
    // clickable comes before clubMenuRow, so the touch target and ripple cover the row's padding
    // as well. alpha comes later, so a disabled row is dimmed as a whole.
    Row(
        modifier = modifier
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .clubMenuRow()
            // `floor` adds the tap-height minimum on top of the menu-row minimum.
            .then(if (floor) Modifier.clubSettingRowFloor() else Modifier)
            .alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity)
            .semantics {
                // Only a Count accessory gets a spoken label that includes the number. For
                // example, title "Requests" with count 3 reads "Requests, 3 waiting". Other
                // accessories keep the default description.
                if (accessory is ClubRowAccessory.Count) {
                    contentDescription = "$title, ${accessory.count} waiting"
                }
            },
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null icon removes the tile, and the title column then starts at the row's leading
        // padding.
        if (icon != null) ClubMenuIconTile(icon, tint = tint)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title uses tint too, so a tinted row colours its icon and its text alike.
            AppText(title, style = AppTheme.Typography.subheadline, color = tint)
            if (detail != null) {
                AppText(detail, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        }
        // The row's current value, trailing the title.
        if (value != null) {
            AppText(
                text = value,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        // The accessory picks the trailing element. None shows nothing, Chevron a chevron,
        // External a link glyph, and Count a badge followed by a chevron.
        when (accessory) {
            ClubRowAccessory.None -> Unit
            ClubRowAccessory.Chevron -> NavigationChevron()
            ClubRowAccessory.External -> AppIcon(
                Lucide.ExternalLink,
                contentDescription = null,
                tint = AppTheme.Palette.textTertiary,
                font = AppTheme.Typography.footnote,
            )
            is ClubRowAccessory.Count -> {
                // The minimum size makes a one-digit count a circle. Longer counts grow wider with
                // xs padding, so the circular clip stretches into a pill.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .sizeIn(
                            minWidth = AppTheme.Control.countBadge,
                            minHeight = AppTheme.Control.countBadge,
                        )
                        .clip(CircleShape)
                        .background(AppTheme.Palette.textPrimary)
                        .padding(horizontal = AppTheme.Spacing.xs),
                ) {
                    AppText(
                        accessory.count.toString(),
                        style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.Bold),
                        color = AppTheme.Palette.onInk,
                    )
                }
                // A Count row still navigates, so it shows the chevron after the badge.
                NavigationChevron()
            }
        }
    }
}

/** A radio-style choice row. */
@Composable
fun AdminChoiceRow(
    title: String,
    isOn: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
    disabled: Boolean = false,
) {
    // The focus manager is read during composition so the click lambda can use it later.
    val focus = LocalFocusManager.current
    Row(
        modifier = modifier
            .clickable(enabled = !disabled, role = Role.RadioButton) {
                // Clearing focus first drops focus from any focused input on the screen before the
                // choice is applied.
                focus.clearFocus()
                onClick()
            }
            .semantics { selected = isOn }
            .clubMenuRow()
            .alpha(if (disabled) AppTheme.Control.disabledOpacity else 1f),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The filled check marks the selected row and the empty circle marks the others. Together
        // with semantics selected, this gives the state both visually and to accessibility.
        val vector = if (isOn) Lucide.CircleCheck else Lucide.Circle
        AppIcon(
            vector,
            contentDescription = null,
            tint = if (isOn) AppTheme.Palette.textPrimary else AppTheme.Palette.textTertiary,
            font = AppTheme.Typography.title3,
            filled = isOn,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(title, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
            if (detail != null) {
                AppText(detail, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        }
    }
}

/** A date row that opens the platform date picker, or offers a "Choose"
 * button while no date is set. */
@Composable
fun AdminDateRow(
    title: String,
    date: LocalDate?,
    onDate: (LocalDate?) -> Unit,
    modifier: Modifier = Modifier,
    clearable: Boolean = false,
    today: LocalDate = LocalDate.now(ClubSchedule.STOCKHOLM),
) {
    // The Android context is needed to build the platform DatePickerDialog.
    val context = LocalContext.current
    Row(
        modifier = modifier.clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title takes the free space and pushes the date face and clear button to the
        // trailing edge.
        AppText(title, style = AppTheme.Typography.subheadline, modifier = Modifier.weight(1f))
        if (date != null) {
            CompactPickerFace(
                value = pickedDay.format(date),
                modifier = Modifier
                    .clickable(role = Role.Button) {
                        // The platform picker uses months 0–11 and LocalDate uses 1–12. 5 March is
                        // opened as month 2, and a pick of month 2 comes back as LocalDate.of(y,
                        // 3, d).
                        DatePickerDialog(
                            context,
                            { _, y, m, d -> onDate(LocalDate.of(y, m + 1, d)) },
                            date.year,
                            date.monthValue - 1,
                            date.dayOfMonth,
                        ).show()
                    }
                    .semantics { contentDescription = "$title, ${pickedDay.format(date)}" },
            )
            // The clear control only appears when a date is set and clearable is true. It reports
            // null through onDate.
            if (clearable) {
                // The sizeIn minimum gives the small clear icon a full tap-sized hit area.
                Box(
                    modifier = Modifier
                        .sizeIn(
                            minWidth = AppTheme.ControlHeight.tap,
                            minHeight = AppTheme.ControlHeight.tap,
                        )
                        .clickable(role = Role.Button) { onDate(null) },
                    contentAlignment = Alignment.Center,
                ) {
                    // Tap-sized hit area around the clear marker.
                    AppIcon(
                        Lucide.CircleX,
                        contentDescription = "Clear $title",
                        tint = AppTheme.Palette.inkFaint,
                        font = AppTheme.Typography.subheadline,
                        filled = true,
                    )
                }
            }
        } else {
            // "Choose" does not open the picker. It sets the date straight to today, after which
            // the row shows the date face, and tapping that opens the picker.
            AppButton(
                "Choose",
                onClick = { onDate(today) },
                modifier = Modifier.semantics { contentDescription = "Choose $title" },
                variant = ButtonVariant.Secondary,
                size = ButtonSize.Small,
            )
        }
    }
}

/** A row picking a whole number of days, from one up to 28, or up to
 * [maxDays] when that is lower. */
@Composable
fun AdminDaysRow(
    title: String,
    days: Int?,
    onDays: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    maxDays: Int? = null,
    limitReason: String? = null,
) {
    // Options run from 1 to the smaller of 28 and maxDays, with the top at least 1. null gives
    // 1..28, 10 gives 1..10, and 0 gives just 1.
    val options = (1..maxOf(1, minOf(28, maxDays ?: 28))).toList()
    // Pull a chosen count that exceeds a new cap down to the cap.
    LaunchedEffect(maxDays) {
        val maxDays = maxDays
        // This effect reruns only when maxDays changes, including on first composition. For
        // example, days 20 with a new cap of 14 calls onDays(14). A null cap or null days is left
        // alone.
        if (maxDays != null && days != null && days > maxDays) onDays(maxDays)
    }
    // The title row and the optional reason stack in one column, which shares a single clubMenuRow
    // floor and padding.
    Column(
        modifier = modifier.clubMenuRow(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                title,
                style = AppTheme.Typography.subheadline,
                modifier = Modifier.weight(1f),
            )
            // `null` days shows "Choose" until a count is picked.
            AppMenuChip(
                options = options,
                selection = days,
                onSelect = { onDays(it) },
                accessibilityName = title,
                optionLabel = { if (it != null) dayCount(it) else "Choose" },
                size = AppMenuChipSize.Compact,
            )
        }
        // The reason is shown only while a cap is actually set, so passing limitReason alone shows
        // nothing.
        if (limitReason != null && maxDays != null) {
            AppText(
                limitReason,
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
}

/**
 * Only 1 takes the singular: 1 gives "1 day", and 0 or 7 give "0 days" and "7 days".
 */
fun dayCount(n: Int): String = "$n day" + if (n == 1) "" else "s"

fun ordinal(n: Int): String {
    // The teens are checked before the last digit. 11, 12 and 13 (and 111, 212 and so on) take
    // "th", while 21, 22 and 23 give "21st", "22nd" and "23rd". These results are for non-negative
    // n.
    val suffix = when {
        n % 100 in 11..13 -> "th"
        n % 10 == 1 -> "st"
        n % 10 == 2 -> "nd"
        n % 10 == 3 -> "rd"
        else -> "th"
    }
    // The suffix is appended directly to the number, with no separator, for example "3rd".
    return "$n$suffix"
}

/** The root-relative web path of one club page. */
fun clubWebPath(clubId: UUID, tail: String = "settings"): String =
    "/clubs/${clubId.toString().lowercase()}/$tail"

/** A compact pill showing a picker's current value on the tertiary fill. */
@Composable
fun CompactPickerFace(value: String, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) rounds each corner by 50 percent, so the face is a capsule at any
    // width.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(AppTheme.Palette.systemFillTertiary)
            .heightIn(min = AppTheme.Control.compactPickerHeight)
            .padding(horizontal = AppTheme.Spacing.sm),
    ) {
        // One line with no soft wrap keeps a value such as "5 Mar 2025" on a single line inside
        // the pill.
        AppText(
            value,
            style = AppTheme.Typography.body,
            color = AppTheme.Palette.textPrimary,
            maxLines = 1,
            softWrap = false,
        )
    }
}
