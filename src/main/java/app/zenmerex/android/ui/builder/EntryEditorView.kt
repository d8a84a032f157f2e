/*
 * Renders the editing form for one interval entry and turns each user gesture into a new entry
 * value passed to onEntryChange; it never changes the entry itself. Duration edits all go through
 * withDuration, so a work entry's duration is always refitted by StepGrain.fittedToWork and a rest
 * entry's is kept as given. The duration slider maps a 0..1 position onto a logarithmic range from
 * editorRange and snaps the result with editorSnap, while the nudge buttons step linearly and
 * clamp to that same range. Target edits replace only the target of a work entry and keep its id
 * and duration. For timed or distance steps, a derived line shows what the resolved pace implies
 * per rep and as a share of the 5k pace.
 */
package app.zenmerex.android.ui.builder

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import app.zenmerex.android.domain.BlockEntry
import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.DurationDisplay
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceTargetEdit
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.domain.StepDurationKind
import app.zenmerex.android.domain.StepGrain
import app.zenmerex.android.domain.StepTargetKind
import app.zenmerex.android.domain.Target
import app.zenmerex.android.domain.TargetGrain
import app.zenmerex.android.domain.displayString
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.ChipPicker
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.NudgeButton
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.CapLabel
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.StepperPair
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.WorkoutActionRowLabel
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Minus
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.Trash
import kotlin.math.pow

/**
 * Each pair is a chip label and the percentage that tapping that chip applies to a percent-of-5k
 * power target.
 */
private val POWER_ZONES = listOf("UT2" to 65, "UT1" to 80, "AT" to 95, "TR" to 105, "AN" to 120)
/**
 * Each pair is a chip label and the percentage that tapping that chip applies to a percent-of-FTP
 * target.
 */
private val FTP_ZONES = listOf("Z1" to 60, "Z2" to 75, "Z3" to 88, "Z4" to 100, "Z5" to 110)

/**
 * Editor body for a single block entry: a hero read-out, the Work/Rest type, the
 * duration band and — for work entries — the target band with its preview, plus a
 * remove action for entries that already exist.
 */
@Composable
fun EntryEditorView(
    entry: BlockEntry,
    onEntryChange: (BlockEntry) -> Unit,
    onRemove: () -> Unit,
    pb5kSeconds: Int?,
    modifier: Modifier = Modifier,
    isNew: Boolean = false,
) {
    // The kind and numeric value are derived once here, and every section below reads them, so a
    // single recomposition shows one consistent state.
    val duration = entry.duration
    val work = entry as? BlockEntry.Work
    val isWork = work != null
    val target = work?.target
    val kind = durationKind(duration)
    val value = durationValue(duration)

    Column(
        modifier = modifier.fillMaxWidth().appGround().verticalScroll(rememberScrollState()),
    ) {
        // The hero read-out needs a number, so it appears only for Time or Distance steps whose
        // value resolved.
        if (kind != StepDurationKind.Free && value != null) HeroRow(kind, value)

        SectionBand("Type")
        // Switching the type rebuilds the entry with the same id. A new Work entry starts with no
        // target and a duration refitted for work. A Rest entry keeps the duration as it is and
        // drops any target.
        ChipPicker(
            options = listOf(true, false),
            label = { if (it) "Work" else "Rest" },
            selection = isWork,
            onSelectionChange = { wantWork ->
                onEntryChange(
                    if (wantWork) {
                        BlockEntry.Work(
                            id = entry.id,
                            target = null,
                            duration = StepGrain.fittedToWork(duration),
                        )
                    } else {
                        BlockEntry.Rest(id = entry.id, duration = duration)
                    },
                )
            },
            modifier = Modifier.appSectionBody(),
        )

        SectionBand("Duration")
        DurationSection(entry, kind, value, onEntryChange)

        // Only work entries carry a target, so both the target editor and its preview are limited
        // to them.
        if (isWork) {
            SectionBand("Target — optional")
            TargetSection(entry, target, kind, value, pb5kSeconds, onEntryChange)
            SectionBand("What that asks for")
            TargetBandPreview(target, pb5kSeconds, Modifier.appSectionBody())
        }

        // A new entry has nothing to remove yet, so the remove action appears only for existing
        // ones.
        if (!isNew) {
            SectionBand("Actions")
            Box(modifier = Modifier.fillMaxWidth().appSectionBody(), contentAlignment = Alignment.TopStart) {
                WorkoutActionRowLabel(
                    title = "Remove interval",
                    icon = Lucide.Trash,
                    modifier = Modifier
                        .fillMaxWidth()
                        .appPress(AppPress.Row, onClick = onRemove)
                        .defaultMinSize(minHeight = AppTheme.Control.actionRowHeight)
                        .padding(horizontal = AppTheme.Spacing.md),
                    destructive = true,
                )
            }
        }
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }
}

/** Big live value over a caps duration/distance label. */
@Composable
private fun HeroRow(kind: StepDurationKind, value: Int) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            text = heroValue(kind, value),
            style = AppTheme.Typography.largeTitle.copy(
                fontWeight = FontWeight.Bold,
                fontFeatureSettings = "tnum",
            ),
            maxLines = 1,
            minScale = 0.5f,
        )
        // The caller only passes Time or Distance here, so any kind other than Time is labelled as
        // a distance.
        CapLabel(if (kind == StepDurationKind.Time) "DURATION" else "DISTANCE", tracking = AppTheme.Control.capsTracking)
    }
}

/**
 * Time values are formatted as seconds, and everything else is shown as whole metres with an "m"
 * suffix.
 */
private fun heroValue(kind: StepDurationKind, value: Int): String = when (kind) {
    StepDurationKind.Time -> DurationDisplay.formatSeconds(value)
    else -> "$value m"
}

/**
 * Lays out the duration controls: a kind picker, then for fixed durations a read-out, a nudge row
 * around the slider, and preset chips; free steps get an explanatory note instead.
 */
@Composable
private fun DurationSection(
    entry: BlockEntry,
    kind: StepDurationKind,
    value: Int?,
    onEntryChange: (BlockEntry) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().appSectionBody(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        // Re-picking the current kind returns early so the value the user set is kept. A real
        // switch resets to a fresh default of 60 s, 500 m or open, because the old number would
        // mean nothing in the new unit.
        ChipPicker(
            options = StepDurationKind.entries,
            label = { it.label },
            selection = kind,
            onSelectionChange = { picked ->
                if (picked == kind) return@ChipPicker
                val next = when (picked) {
                    StepDurationKind.Time -> Duration.Time(60)
                    StepDurationKind.Distance -> Duration.Distance(500)
                    StepDurationKind.Free -> Duration.Open
                }
                onEntryChange(entry.withDuration(next))
            },
        )
        if (kind != StepDurationKind.Free && value != null) {
            HairlineDivider(AppTheme.Palette.separator)
            Row(
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = AppTheme.ControlHeight.tap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    text = if (kind == StepDurationKind.Time) DurationDisplay.formatSeconds(value) else value.toString(),
                    style = AppTheme.Typography.body.copy(fontFeatureSettings = "tnum"),
                    modifier = Modifier.weight(1f),
                )
                if (kind == StepDurationKind.Distance) {
                    AppText(text = "meters", color = AppTheme.Palette.textSecondary)
                }
            }
            HairlineDivider(AppTheme.Palette.separator)
            // The buttons step linearly through nudged and the slider moves logarithmically, but
            // both clamp to the same editorRange bounds, which are stricter for work entries.
            NudgeRow(
                onMinus = { onEntryChange(entry.withDuration(nudged(kind, value, -1, entry is BlockEntry.Work))) },
                onPlus = { onEntryChange(entry.withDuration(nudged(kind, value, 1, entry is BlockEntry.Work))) },
            ) {
                DurationSlider(
                    kind = kind,
                    value = value,
                    work = entry is BlockEntry.Work,
                    onChange = { onEntryChange(entry.withDuration(it)) },
                )
            }
            HairlineDivider(AppTheme.Palette.separator)
            // The current value is passed as the selection, so only a preset that exactly equals
            // it can show as selected; tapping a preset writes its exact value.
            ChipPicker(
                options = presets(kind),
                label = { v -> presetLabel(kind, v) },
                selection = value,
                onSelectionChange = { onEntryChange(entry.withDuration(durationOf(kind, it))) },
            )
        } else {
            AppText(
                text = "No fixed duration — tap “Next” during the session to advance. The erg just-rows; it can’t auto-end this step.",
                color = AppTheme.Palette.textSecondary,
                style = AppTheme.Typography.caption,
            )
        }
    }
}

/** A − cell, the content filling the middle, and a + cell; each cell nudges the value one step. */
@Composable
private fun NudgeRow(
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NudgeButton(Lucide.Minus, onClick = onMinus)
        // The middle Row takes all the width left between the two buttons, so content with its own
        // weight, such as the slider, stretches to fill it.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, content = content)
        NudgeButton(Lucide.Plus, onClick = onPlus)
    }
}

/**
 * Log(t) mapping from slider t (0..1) to a value within the editor range, snapped
 * to a grain that coarsens as the value climbs.
 */
@Composable
private fun DurationSlider(
    kind: StepDurationKind,
    value: Int,
    work: Boolean,
    onChange: (Duration) -> Unit,
) {
    // Slider positions are read and written in the same lo..hi range, so a value that was set by
    // snapping maps back close to where the thumb was released.
    val (lo, hi) = editorRange(kind, work)
    val positionIn = positionIn(value.toDouble(), lo, hi)
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), modifier = Modifier.fillMaxWidth()) {
        // The round trip goes position to raw value (valueAt), to a snapped integer (editorSnap),
        // to a Duration. For a 20..900 s work range, t = 0.5 gives 20·√45 ≈ 134.2 s, which snaps
        // to 135 s; 135 s then maps back to a position of about 0.502.
        AppSlider(
            position = positionIn,
            onPositionChange = { t ->
                onChange(durationOf(kind, editorSnap(valueAt(t.toDouble(), lo, hi), kind)))
            },
            value = durationOf(kind, value).displayString,
            label = if (kind == StepDurationKind.Time) "Duration" else "Distance",
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            AppText(
                text = editorExtreme(lo, kind),
                color = AppTheme.Palette.textSecondary,
                style = AppTheme.Typography.caption2,
            )
            Spacer(Modifier.weight(1f))
            AppText(
                text = editorExtreme(hi, kind),
                color = AppTheme.Palette.textSecondary,
                style = AppTheme.Typography.caption2,
            )
        }
    }
}

/**
 * Geometric interpolation, lo·(hi/lo)^t, with t clamped to 0..1. It requires lo > 0, which holds
 * for the Time and Distance ranges the slider is used with.
 */
private fun valueAt(t: Double, lo: Int, hi: Int): Double =
    lo * (hi.toDouble() / lo).pow(t.coerceIn(0.0, 1.0))

/**
 * This is the inverse of valueAt. The value is clamped into lo..hi first, so a value outside the
 * range pins the thumb to the nearer end instead of producing a position outside 0..1.
 */
private fun positionIn(value: Double, lo: Int, hi: Int): Double =
    kotlin.math.ln(value.coerceIn(lo.toDouble(), hi.toDouble()) / lo) / kotlin.math.ln(hi.toDouble() / lo)

/** Exact-value preset list for the secondary chip row. */
private fun presets(kind: StepDurationKind): List<Int> = when (kind) {
    // The else branch covers Distance, since this list is only requested for fixed durations.
    StepDurationKind.Time -> listOf(20, 30, 60, 120, 300, 600)
    else -> listOf(100, 250, 500, 1000, 2000, 5000)
}

/** Preset chip text: formatted seconds for time, display metres for distance. */
private fun presetLabel(kind: StepDurationKind, v: Int): String = when (kind) {
    StepDurationKind.Time -> DurationDisplay.formatSeconds(v)
    else -> DistanceDisplay.string(v)
}

/**
 * Free always becomes Duration.Open, whatever the value is.
 */
private fun durationOf(kind: StepDurationKind, value: Int): Duration = when (kind) {
    StepDurationKind.Time -> Duration.Time(value)
    StepDurationKind.Distance -> Duration.Distance(value)
    StepDurationKind.Free -> Duration.Open
}

/**
 * A work entry keeps its target and has the new duration refitted by StepGrain.fittedToWork. A
 * rest entry stores the duration unchanged.
 */
private fun BlockEntry.withDuration(duration: Duration) = when (this) {
    is BlockEntry.Work -> BlockEntry.Work(id, target, StepGrain.fittedToWork(duration))
    is BlockEntry.Rest -> BlockEntry.Rest(id, duration)
}

/**
 * Time moves in 5 s steps. Distance moves in 50 m steps below 1000 m and 250 m steps from 1000 m
 * up, so 950 + 50 gives 1000, but 1000 − 250 drops to 750. The result is clamped to editorRange;
 * for example, a 20 s work step nudged down stays at 20.
 */
private fun nudged(kind: StepDurationKind, value: Int, direction: Int, work: Boolean = false): Duration {
    val step = when {
        kind == StepDurationKind.Time -> 5
        kind == StepDurationKind.Distance && value < 1000 -> 50
        kind == StepDurationKind.Distance -> 250
        else -> 0
    }
    val (lo, hi) = editorRange(kind, work)
    return durationOf(kind, (value + direction * step).coerceIn(lo, hi))
}

/** Slider travel range per unit. */
fun editorRange(kind: StepDurationKind, work: Boolean = false): Pair<Int, Int> = when (kind) {
    StepDurationKind.Time -> (if (work) 20 else 5) to 900
    StepDurationKind.Distance -> (if (work) 100 else 50) to 10000
    StepDurationKind.Free -> 0 to 1
}

/** Granularity-on-snap: fine steps near the bottom, coarser as the range climbs. */
fun editorSnap(raw: Double, kind: StepDurationKind): Int = when (kind) {
    StepDurationKind.Time -> when {
        raw < 60.0 -> Rounding.halfAwayFromZeroToInt(raw / 5) * 5
        raw < 600.0 -> Rounding.halfAwayFromZeroToInt(raw / 15) * 15
        else -> Rounding.halfAwayFromZeroToInt(raw / 60) * 60
    }
    StepDurationKind.Distance -> when {
        raw < 500.0 -> Rounding.halfAwayFromZeroToInt(raw / 10) * 10
        raw < 2000.0 -> Rounding.halfAwayFromZeroToInt(raw / 50) * 50
        else -> Rounding.halfAwayFromZeroToInt(raw / 100) * 100
    }
    StepDurationKind.Free -> 0
}

/** Axis extreme labels. */
fun editorExtreme(v: Int, kind: StepDurationKind): String = when (kind) {
    StepDurationKind.Time -> when {
        v < 60 -> "${v}s"
        v < 3600 -> "${v / 60}m"
        else -> "${v / 3600}h"
    }
    StepDurationKind.Distance -> DistanceDisplay.groupedMetres(v)
    StepDurationKind.Free -> ""
}

// region Target band

@Composable
private fun TargetSection(
    entry: BlockEntry,
    target: Target?,
    durationKind: StepDurationKind,
    durationValue: Int?,
    pb5kSeconds: Int?,
    onEntryChange: (BlockEntry) -> Unit,
) {
    val kind = StepTargetKind.of(target)
    Column(modifier = Modifier.fillMaxWidth().appSectionBody(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        ChipPicker(
            options = StepTargetKind.entries,
            label = { it.chipLabel },
            selection = kind,
            onSelectionChange = { picked ->
                val work = entry as? BlockEntry.Work ?: return@ChipPicker
                val next = TargetGrain.seed(picked, work.target)
                onEntryChange(BlockEntry.Work(work.id, next, work.duration))
            },
        )
        if (kind != StepTargetKind.None) {
            HairlineDivider(AppTheme.Palette.separator)
            TargetInput(entry, target, kind, onEntryChange)
        }
        resolvedTargetText(target, kind, durationKind, durationValue, pb5kSeconds)?.let {
            HairlineDivider(AppTheme.Palette.separator)
            AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.textPrimary)
        }
    }
}

/** Per-kind target input. */
@Composable
private fun TargetInput(
    entry: BlockEntry,
    target: Target?,
    kind: StepTargetKind,
    onEntryChange: (BlockEntry) -> Unit,
) {
    // The defaults here (110 s/500 m, offset 0, 200 W, 100 % and 28 spm) are only what is
    // displayed when the target holds no value of that kind; nothing is written until the user
    // acts.
    when (kind) {
        StepTargetKind.None -> Unit
        StepTargetKind.Pace -> {
            // Nudges start from the displayed fallback when no pace is set, so the first tap
            // creates a pace target next to 110 s rather than next to zero.
            val shown = target?.paceSecondsPer500m ?: 110.0
            NudgeRow(
                onMinus = { targetInputPush(entry, onEntryChange, Target.Pace(PaceTargetEdit.nudge(shown, -1))) },
                onPlus = { targetInputPush(entry, onEntryChange, Target.Pace(PaceTargetEdit.nudge(shown, 1))) },
            ) {
                Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus), verticalAlignment = Alignment.CenterVertically) {
                    AppText(
                        text = DurationDisplay.formatSeconds(PaceTargetEdit.shown(shown)),
                        style = AppTheme.Typography.title3.copy(fontFeatureSettings = "tnum", fontWeight = FontWeight.SemiBold),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        minScale = 0.5f,
                    )
                    AppText("/500m", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                }
            }
        }
        StepTargetKind.PaceRelative -> {
            val offset = target?.paceRelativeTo5kSeconds ?: 0
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AppText(
                    text = Target.PaceRelativeTo5k(offset).authoredShort ?: "5k",
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(AppTheme.Spacing.xs))
                // The offset is limited to −30..30 seconds from the 5k pace, and each change
                // replaces the target with a new PaceRelativeTo5k.
                StepperPair(
                    value = offset,
                    range = -30..30,
                    label = "Seconds off 5 km pace",
                    onValueChange = { targetInputPush(entry, onEntryChange, Target.PaceRelativeTo5k(it)) },
                )
            }
        }
        StepTargetKind.Power -> {
            // Watts and stroke rate are shown as plain read-out rows with no controls attached.
            val watts = target?.watts ?: 200
            UnitRow("$watts", "W")
        }
        StepTargetKind.PowerRelative -> {
            val pct = target?.wattsPercentOf5k ?: 100
            PercentWithZones(pct, "% of 5k", "Percent of 5 km power", POWER_ZONES) {
                targetInputPush(entry, onEntryChange, Target.WattsRelativeTo5k(it))
            }
        }
        StepTargetKind.PowerFTP -> {
            val pct = target?.wattsPercentOfFTP ?: 100
            PercentWithZones(pct, "% of FTP", "Percent of FTP", FTP_ZONES) {
                targetInputPush(entry, onEntryChange, Target.WattsRelativeToFTP(it))
            }
        }
        StepTargetKind.StrokeRate -> {
            val spm = target?.strokeRate ?: 28
            UnitRow("$spm", "spm")
        }
    }
}

/**
 * Rest entries cannot carry a target, so this does nothing for them. Work entries keep their id
 * and duration, and only the target is swapped.
 */
private fun targetInputPush(entry: BlockEntry, onEntryChange: (BlockEntry) -> Unit, next: Target) {
    val work = entry as? BlockEntry.Work ?: return
    onEntryChange(BlockEntry.Work(work.id, next, work.duration))
}

/** Stepper + number readout + swipeable zone chips shared by the two %-of targets. */
@Composable
private fun PercentWithZones(
    percent: Int,
    unit: String,
    stepperLabel: String,
    zones: List<Pair<String, Int>>,
    onChange: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AppText(
                "$percent",
                style = AppTheme.Typography.body.copy(fontFeatureSettings = "tnum"),
                modifier = Modifier.width(AppTheme.Control.dialValueSlot),
            )
            AppText(unit, color = AppTheme.Palette.textSecondary)
            Spacer(Modifier.weight(1f))
            // The stepper allows 0..300 %. Every zone value falls inside that range, so a zone tap
            // leaves the stepper in range.
            StepperPair(value = percent, range = 0..300, label = stepperLabel, onValueChange = onChange)
        }
        // The zone chips scroll sideways, so every chip stays reachable on narrow screens.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            zones.forEach { (zone, v) ->
                AppButton(
                    "$zone $v%",
                    onClick = { onChange(v) },
                    variant = ButtonVariant.Secondary,
                    size = ButtonSize.Small,
                )
            }
        }
    }
}

@Composable
private fun UnitRow(value: String, unit: String) {
    Row(modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = AppTheme.ControlHeight.tap), verticalAlignment = Alignment.CenterVertically) {
        AppText(value, style = AppTheme.Typography.body.copy(fontFeatureSettings = "tnum"), modifier = Modifier.weight(1f))
        AppText(unit, color = AppTheme.Palette.textSecondary)
    }
}

/**
 * The resolved target read-out for a timed/distance step: the per-rep time or
 * distance the resolved pace implies, plus its share of the 5k pace; null when
 * nothing resolves.
 */
private fun resolvedTargetText(
    target: Target?,
    kind: StepTargetKind,
    durationKind: StepDurationKind,
    durationValue: Int?,
    pb5kSeconds: Int?,
): String? {
    // Without a fixed duration there is no per-rep figure or distance to derive, so the whole
    // read-out is skipped.
    if (durationKind == StepDurationKind.Free || durationValue == null) return null
    val pace = resolvedPace(target, kind, pb5kSeconds) ?: return null
    if (pace <= 0) return null
    val parts = ArrayList<String>()
    // For distance, time per rep is distance / 500 × pace; for example, 2000 m at 110 s/500 m
    // gives 440 s. For time, metres per rep is duration / pace × 500; for example, 60 s at 120
    // s/500 m gives 250 m.
    when {
        durationKind == StepDurationKind.Distance && durationValue > 0 ->
            parts += "≈ " + LiveFormat.mmss(durationValue / 500.0 * pace) + " per rep"
        durationKind == StepDurationKind.Time && durationValue > 0 ->
            parts += "≈ " + Rounding.halfAwayFromZeroToInt(durationValue / pace * 500) + " m per rep"
        else -> Unit
    }
    // pb5kSeconds / 10 is the average pace per 500 m over 5 km, and the share is that pace divided
    // by the target pace. For example, a 1200 s 5k gives 120 s; at 110 s/500 m that is about 109
    // %, so a faster target reads above 100.
    if (pb5kSeconds != null && pb5kSeconds > 0) {
        val fivek500 = pb5kSeconds / 10.0
        parts += "${Rounding.halfAwayFromZeroToInt(fivek500 / pace * 100)} % of your 5k pace"
    }
    // The parts are joined with a middle dot. The result is null only when neither a per-rep
    // figure nor a 5k share could be produced.
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

/** The target's resolved pace seconds per 500 m (from pace, then from watts), else
 *  the 5k pace plus 5 s; null for stroke-rate targets or when nothing is known. */
private fun resolvedPace(target: Target?, kind: StepTargetKind, pb5kSeconds: Int?): Double? {
    // Resolution is tried in a fixed order, and each step accepts only positive results. First
    // comes the target's own pace, then its watts converted through PowerMath, then the 5k pace
    // plus 5 s. The fallback also applies when there is no target; for example, a 1200 s 5k gives
    // 125.0.
    if (kind == StepTargetKind.StrokeRate) return null
    target?.resolvedPaceSecondsPer500m(pb5kSeconds)?.takeIf { it > 0 }?.let { return it }
    target?.resolvedWatts(pb5kSeconds)?.takeIf { it > 0 }?.let { return PowerMath.pace500FromWatts(it) }
    return pb5kSeconds?.takeIf { it > 0 }?.let { it / 10.0 + 5 }
}

// endregion
