/*
 * Renders a showcase of the shared controls in one full-width column, each fed with fixed demo
 * text or small local state. Three Boolean segment pairs all read and write the same `isWork`, so
 * flipping any of them moves all three. The repeat count is read by both the badge and the
 * stepper, so the two stay in step. `repeats` and `isWork` use `rememberSaveable`, while the two
 * appearance values use plain `remember`. Several pieces are top-level composable lambda values
 * that are either called directly or passed as slot content, and most click callbacks are empty.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.ui.shared.AppTheme.Spacing
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Ellipsis
import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Minus
import com.composables.icons.lucide.Pencil
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.Users
import androidx.compose.foundation.layout.ColumnScope
import com.composables.icons.lucide.UserPlus

/**
 * Options for the compact menu chip below. That chip is always passed the literal "Time" as its
 * current value and an empty select callback, so its selection never changes here.
 */
private val StepDurationKindDemo = listOf("Time", "Distance", "Calories", "Free")

/** Showcase of the shared controls, each backed by local demo state. */
@Composable
fun SharedControlsShowcase(modifier: Modifier = Modifier) {

    // Starts at 5, inside the 1..50 range that the repeat stepper is given further down.
    var repeats by rememberSaveable { mutableIntStateOf(5) }
    // Shared by three segment pairs, so the Work/Rest and History/Benchmarks controls always show
    // matching sides.
    var isWork by rememberSaveable { mutableStateOf(true) }

    // Held with plain `remember`, unlike the saveable values above, so these two reset whenever
    // this composition is rebuilt without saved state.
    var appearance by androidx.compose.runtime.remember { mutableStateOf(UserProfile.Appearance.System) }
    var rowingAppearance by androidx.compose.runtime.remember {
        mutableStateOf(UserProfile.RowingAppearance.FollowApp)
    }

    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        SectionBand("Section band", "8 intervals", 0.dp)
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.md, vertical = Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` takes the leftover width, which pushes the two bar buttons to the row's
            // end.
            AppText("Bar button, inline", modifier = Modifier.weight(1f), style = AppTheme.Typography.subheadline)
            // These buttons are lambda values rather than functions, so they are invoked here
            // instead of being declared inline.
            showcaseAddButton()
            showcaseMoreButton()
        }

        // The two options are `true` and `false`, and the label lambda turns each into its text.
        // The setter writes back into `isWork`.
        ScreenHeaderRow(
            title = "Segment pair, regular",
            trailing = {
                SegmentPair(
                    true, false,
                    { if (it) "Work" else "Rest" },
                    isWork,
                    { isWork = it },
                    accessibilityName = "Work or rest",
                    size = SegmentSize.Regular,
                )
            },
        )

        ScreenHeaderRow(title = "Header, title only")

        // Reuses `isWork` with different labels, so "History" is selected exactly when "Work" is
        // selected in the other pairs.
        ScreenHeaderRow(
            title = "Segment pair, word caps",
            trailing = {
                SegmentPair(
                    true, false,
                    { if (it) "History" else "Benchmarks" },
                    isWork,
                    { isWork = it },
                    accessibilityName = "History or Benchmarks",
                    size = SegmentSize.Regular,
                )
            },
        )

        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
            OwnerBadge("Riverside RC", colour = AppTheme.Palette.bandBlue)
            OwnerBadge("ZenmeRex", colour = AppTheme.Palette.accent)
        }
        // The chip label stays "SkiErg" because it is passed as a fixed `chipLabel`, and the
        // select callback is empty.
        showcaseErgChip()

        MenuSection(title = "App") {
            // Each value is followed by its setter, so the rows read the state here and write
            // changes back into it.
            AppearanceRows(
                appearance, { appearance = it },
                rowingAppearance, { rowingAppearance = it },
            )
            MenuDivider()
            Row(
                modifier = Modifier.menuRow(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MenuIconTile(Lucide.Globe)
                AppText("Web dashboard", style = AppTheme.Typography.subheadline)
            }
        }

        MenuSection(title = "People") {
            Row(
                modifier = Modifier.menuRow(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MenuIconTile(Lucide.Users)
                AppText("Share with people", style = AppTheme.Typography.subheadline)
                AppText("Soon", color = AppTheme.Palette.textTertiary)
            }
        }

        // The content slot needs a `ColumnScope` receiver, which is why `showcaseClubRows` is
        // typed as a `ColumnScope` extension lambda.
        MenuSection(title = "Club", content = showcaseClubRows)

        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.md, vertical = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            AdaptiveStack(Spacing.sm) {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs), verticalAlignment = Alignment.CenterVertically) {
                    // Reads the same `repeats` that the stepper below updates. A step up from 5
                    // makes both show 6.
                    RepeatBadge(repeats)
                    AppText(
                        "Repeat".uppercase(),
                        style = AppTheme.Typography.sectionLabel,
                        color = AppTheme.Palette.inkFaint,
                        softWrap = false,
                    )
                }
                // Calls the ranged overload, with the current value, the bounds 1..50, an
                // accessibility name and a setter.
                StepperPair(repeats, 1..50, "Repeats", { repeats = it })
            }
        }

        // The "3×" label is fixed text and is not counted from the rows inside.
        RepeatBracket(
            badge = "3×",
            modifier = Modifier.fillMaxWidth(),
            content = showcaseBracketRows,
        )

        // Only vertical padding is applied here, unlike the column above, so these controls reach
        // the full width.
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // Both nudge buttons have empty handlers, so the "500 m" between them is fixed
                // text.
                NudgeButton(Lucide.Minus, onClick = {})
                AppText("500 m", modifier = Modifier.weight(1f), style = AppTheme.Typography.metricValue, textAlign = TextAlign.Center)
                NudgeButton(Lucide.Plus, onClick = {})
            }
            DialRow(label = "TARGET", value = "200 W", onDown = {}, onUp = {})
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.xsPlus)) {
                SegmentPair(
                    true, false,
                    { if (it) "Work" else "Rest" },
                    isWork,
                    { isWork = it },
                    accessibilityName = "Step kind",
                )
                // Positional arguments are the options, an identity label function, the current
                // value, the select callback and the accessibility name.
                AppMenuChip(
                    StepDurationKindDemo,
                    { it },
                    "Time",
                    {},
                    "Measured by",
                    size = AppMenuChipSize.Compact,
                )
                // Absorbs the spare width so the duration stepper sits at the row's trailing edge.
                Spacer(Modifier.weight(1f))
                // Calls the label-and-text overload, where the value is preformatted text and not
                // a number with a range.
                StepperPair("Duration", "4:00", onDecrement = {}, onIncrement = {})
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                PBBadge()
                AppText("a personal best, marked as a fact", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        }

        SectionBand("Rows", top = 0.dp)
        Column(modifier = Modifier.fillMaxWidth()) {
            // Dividers sit between rows, never at the ends, so two dividers separate three rows.
            WorkoutActionRowLabel(title = "Edit", icon = Lucide.Pencil)
            HairlineDivider(AppTheme.Palette.separator)
            WorkoutActionRowLabel(title = "Duplicate", icon = Lucide.Copy)
            HairlineDivider(AppTheme.Palette.separator)
            WorkoutActionRowLabel(title = "Delete", icon = Lucide.Trash2)
        }

        // The trailing slot gets its own lambda value, even though its content matches
        // `showcaseMoreButton`.
        AppBackButton(title = "Pushed page", onBack = {}, trailing = showcaseBackBarMore)
        AppText("Content under a bar")
    }
}

/** One plan-style row, indented past the bracket gutter. */
@Composable
private fun BracketSample(text: String, modifier: Modifier = Modifier) {
    // `heightIn(min = …)` keeps each sample at least one small control tall, even when the text is
    // short.
    Row(
        modifier.fillMaxWidth().heightIn(min = AppTheme.ControlHeight.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gutter-width spacer is what shifts the text clear of the bracket drawn by
        // `RepeatBracket`.
        Spacer(Modifier.width(AppTheme.Control.planGutter))
        AppText(text, modifier = Modifier.weight(1f), style = AppTheme.Typography.subheadline)
    }
}

/**
 * Declared as top-level composable lambdas so the showcase can call them or hand them to slot
 * parameters unchanged.
 */
val showcaseMoreButton: @Composable () -> Unit = {
  AppBarButton(Lucide.Ellipsis, "More", {})
}

val showcaseAddButton: @Composable () -> Unit = {
  AppBarButton(Lucide.Plus, "Add", {})
}

/**
 * The label function maps "SkiErg" to "SkiErg · 73" and every other option, here only "RowErg", to
 * "RowErg · 1".
 */
val showcaseErgChip: @Composable () -> Unit = {
  AppMenuChip(
    listOf("SkiErg", "RowErg"),
    { if (it == "SkiErg") "SkiErg · 73" else "RowErg · 1" },
    "SkiErg",
    {},
    "Erg",
    chipLabel = "SkiErg",
  )
}

/**
 * All values are static, namely a count accessory of 2, a member value of "8" and an external-link
 * row. Dividers separate the rows, so three rows take two dividers.
 */
val showcaseClubRows: @Composable ColumnScope.() -> Unit = {
  SettingRow(
    "Requests to join",
    accessory = SettingAccessory.Count(2),
    leadingIcon = Lucide.UserPlus,
    onClick = {},
  )
  MenuDivider()
  SettingRow(
    "Members",
    value = "8",
    leadingIcon = Lucide.Users,
    onClick = {},
  )
  MenuDivider()
  SettingRow(
    "Open admin on the web",
    detail = "Name, invites, every series setting",
    accessory = SettingAccessory.External,
    leadingIcon = Lucide.Globe,
    onClick = {},
  )
}

/**
 * Only the last sample carries `repeatBracketEnd()`, marking where the bracket's run of rows
 * finishes.
 */
val showcaseBracketRows: @Composable ColumnScope.() -> Unit = {
  BracketSample("work · 4:00")
  BracketSample("rest · 1:00")
  BracketSample("work · 2:00", Modifier.repeatBracketEnd())
}

/**
 * Its content matches `showcaseMoreButton`, but it is kept as a separate value for the back bar's
 * trailing slot.
 */
val showcaseBackBarMore: @Composable () -> Unit = {
  AppBarButton(Lucide.Ellipsis, "More", {})
}
