package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.LastRowed
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.PowerDisplay
import app.zenmerex.android.domain.TemplateStanding
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.domain.estimateIsDistance
import app.zenmerex.android.domain.estimateLabel
import app.zenmerex.android.ui.live.EffortStepperRow

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Play

import java.time.Instant

/**
 * A workout displayed as a row. Collapsed, it shows the face: origin badge,
 * title with estimated duration, the interval strip and a one-line standing.
 * Expanded, it also shows the whole workout: description, plan table,
 * attempt count, a More info button, START and the effort stepper.
 *
 * - [pb5kSeconds] is the rower's 5000m best in seconds; the targets and the
 *   duration estimate are derived from it.
 * - [brandColour] is the origin's hex colour for the origin badge; null
 *   falls back to a blue. "ZenmeRex" rows use the app accent, "Custom" rows
 *   show no badge.
 * - [part] chooses whether the face, the expansion or both are drawn.
 * - [previewEffortRatio] is the effort ratio used until the stepper is moved.
 * - [scheduleLines] are upcoming-date lines shown on the collapsed face.
 * - [lastUsed]/[lastUsedZone] take precedence over the values in [standing].
 */
@Composable
fun WorkoutRowView(
    template: WorkoutTemplate,
    origin: String,
    modifier: Modifier = Modifier,
    pb5kSeconds: Int? = null,
    brandColour: String? = null,
    extra: String? = null,
    onInspect: (() -> Unit)? = null,
    onToggle: (() -> Unit)? = null,
    onStart: ((EffortAdjustment) -> Unit)? = null,
    isExpanded: Boolean = false,
    part: WorkoutRowPart = WorkoutRowPart.Whole,
    history: WorkoutRowHistory = WorkoutRowHistory.NotLoaded,
    display: MetricDisplay = MetricDisplay.default,
    lastUsed: Instant? = null,
    lastUsedZone: String? = null,
    previewEffortRatio: Double = 1.0,
    scheduleLines: List<String>? = null,
    standing: TemplateStanding? = null,
) {
    // The stepper's ratio is local and starts over whenever the caller's
    // preview ratio changes.
    var previewRatio by remember(previewEffortRatio) { mutableStateOf<Double?>(null) }
    // The stepper's value wins over the caller's ratio; remember is keyed on previewEffortRatio,
    // so a new caller ratio resets previewRatio to null and the caller's value shows again.
    val effectiveRatio = previewRatio ?: previewEffortRatio
    val currentAdjustment = EffortAdjustment(effectiveRatio)
    // The effort-adjusted copy feeds the interval strip, the estimate and the distance check. The
    // title, the empty check and the plan table take the unadjusted template, and the table gets
    // the adjustment separately.
    val shownTemplate = currentAdjustment.apply(template, pb5kSeconds)
    val estimate = shownTemplate.estimateLabel(pb5kSeconds)

    // A row with no plan has nothing to expand to.
    val hasPlan = template.blocks.isNotEmpty()
    // Expansion drawn with isExpanded false draws neither face nor expansion, only the padded
    // empty column.
    val expandable = part != WorkoutRowPart.Face && isExpanded && hasPlan

    // An expanded face drawn on its own gets the card fill.
    val faceIsHot = part == WorkoutRowPart.Face && isExpanded

    Box(
        modifier = modifier.fillMaxWidth()
            .background(if (faceIsHot) AppTheme.Palette.card else Color.Transparent),
        contentAlignment = Alignment.TopStart,
    ) {
        // The extra bottom padding is added only when the expansion is drawn beneath.
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.smPlus)
                .padding(bottom = if (expandable) AppTheme.Spacing.tight else 0.dp),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            horizontalAlignment = Alignment.Start,
        ) {
            // The face is drawn for both Face and Whole.
            if (part != WorkoutRowPart.Expansion) {
                // Explicit parameters win over the standing's values.
                val resolvedLastUsed = lastUsed ?: standing?.lastUsed
                // A null lastUsedZone falls back to the standing's zone even when lastUsed came
                // from the parameter.
                val resolvedZone = lastUsedZone ?: standing?.lastUsedZone
                // The chevron shows only on rows that can be started and have a plan.
                val chevron = onStart != null && hasPlan
                // Tap toggles, else inspects, else starts with the current effort.
                val tap: (() -> Unit)? = onToggle ?: onInspect ?: onStart?.let { start ->
                    { start(currentAdjustment) }
                }
                // With onToggle set, tapping the face never starts the workout. Starting from a
                // tap only happens when neither onToggle nor onInspect is given, and it uses the
                // adjustment current at this composition.
                WorkoutRowFace(
                    template = template,
                    shownTemplate = shownTemplate,
                    estimate = estimate,
                    origin = origin,
                    brandColour = brandColour,
                    extra = extra,
                    pb5kSeconds = pb5kSeconds,
                    lastUsed = resolvedLastUsed,
                    lastUsedZone = resolvedZone,
                    standing = standing,
                    scheduleLines = scheduleLines,
                    isExpanded = isExpanded,
                    showsChevron = chevron,
                    onTap = tap,
                )
            }
            if (expandable) {
                WorkoutRowExpansion(
                    template = template,
                    pb5kSeconds = pb5kSeconds,
                    adjustment = currentAdjustment,
                    estimate = estimate,
                    display = display,
                    history = history,
                    onInspect = onInspect,
                    onStart = onStart,
                    onEffortRatio = { previewRatio = it },
                )
            }
        }
    }
}

@Composable
private fun WorkoutRowFace(
    template: WorkoutTemplate,
    shownTemplate: WorkoutTemplate,
    estimate: String?,
    origin: String,
    brandColour: String?,
    extra: String?,
    pb5kSeconds: Int?,
    lastUsed: Instant?,
    lastUsedZone: String?,
    standing: TemplateStanding?,
    scheduleLines: List<String>?,
    isExpanded: Boolean,
    showsChevron: Boolean,
    onTap: (() -> Unit)?,
) {
    // Without onTap there is no press modifier, so the face does not respond to touch.
    Column(
        modifier = Modifier.fillMaxWidth().then(if (onTap != null) Modifier.appPress(AppPress.Row, onClick = onTap) else Modifier),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // User-authored ("Custom") workouts carry no badge.
        if (origin != "Custom") {
            // For "ZenmeRex" the app accent is used even when a brand colour is passed.
            OwnerBadge(origin, ownerColour(origin, brandColour))
        }

        // Title and estimated duration share a baseline; the chevron is
        // aligned by its measured height.
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.microPlus),
            verticalAlignment = Alignment.Top) {
            // The weight lets the title take the leftover width and ellipsize after two lines,
            // while the estimate and chevron keep their size. The end padding plus the row spacing
            // add up to sm: microPlus + (sm - microPlus) = sm.
            AppText(
                text = template.title,
                style = AppTheme.Typography.headline.copy(fontWeight = FontWeight.Bold),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).alignByBaseline()
                    .padding(end = AppTheme.Spacing.sm - AppTheme.Spacing.microPlus),
            )
            // With softWrap off, the estimate stays on one line however narrow the title gets.
            if (estimate != null) {
                AppText(
                    text = estimate,
                    style = AppTheme.Typography.subheadline
                        .copy(fontFeatureSettings = "tnum"),
                    color = AppTheme.Palette.inkMuted,
                    modifier = Modifier.alignByBaseline(),
                    softWrap = false,
                )
            }
            if (showsChevron) {
                // The chevron's alignment line is its bottom edge, so that edge sits on the
                // title's first baseline.
                DisclosureChevron(
                    isExpanded,
                    modifier = Modifier.alignBy { it.measuredHeight },
                )
            }
        }

        // This check uses the unadjusted template, matching hasPlan, so the face and the
        // expandability agree.
        if (template.blocks.isEmpty()) {
            // Stand-in for the strip an empty template lacks.
            AppText(
                text = "Empty — open it to add intervals",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        } else {
            IntervalBarView(
                shownTemplate,
                pb5kSeconds,
                height = AppTheme.Control.workoutRowStrip,
                gap = AppTheme.Control.workoutRowStripGap,
            )

            // The schedule and meta lines show only while collapsed.
            if (!isExpanded) {
                // An empty list draws no lines, but it still counts as a schedule row for the meta
                // line below.
                if (!scheduleLines.isNullOrEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
                        for (line in scheduleLines) {
                            AppText(line, style = AppTheme.Typography.footnote,
                                color = AppTheme.Palette.inkFaint,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                // Schedule rows with no score and no last use skip the meta line.
                if (scheduleLines == null || standing?.lastScore != null || lastUsed != null) {
                    MetaLine(
                        standingText(standing, extra, lastUsed, shownTemplate.estimateIsDistance(pb5kSeconds)),
                        lastUsed, lastUsedZone,
                    )
                }
            }
        }
    }
}

/**
 * The meta line: the [standingText] string on the left and, when present,
 * the last-use stamp with tabular figures.
 */
@Composable
private fun MetaLine(text: String, lastUsed: Instant?, zone: String?) {
    Row(modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        verticalAlignment = Alignment.Top) {
        AppText(text, modifier = Modifier.weight(1f).alignByBaseline(),
            style = AppTheme.Typography.footnote, color = AppTheme.Palette.inkFaint,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (lastUsed != null) {
            val stamp = LastRowed.line(lastUsed, zone)
            AppText(stamp, modifier = Modifier.alignByBaseline(),
                style = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.inkFaint,
                softWrap = false)
        }
    }
}

/**
 * The row's standing as one line: last and best score when scored, else
 * [extra], else "not rowed yet" when never used; "no time estimate yet" is
 * appended when the estimate is a distance.
 */
fun standingText(
    standing: TemplateStanding?,
    extra: String?,
    lastUsed: Instant?,
    estimateIsDistance: Boolean,
): String {
    // Examples: scored with a best gives "last A · best B". Never used, no extra, distance
    // estimate gives "not rowed yet · no time estimate yet". Used, unscored, no extra, time
    // estimate gives the empty string.
    val parts = mutableListOf<String>()
    val lastScore = standing?.lastScore
    if (lastScore != null) {
        parts.add("last ${PowerDisplay.string(lastScore)}")
        // The best score appears only alongside a last score; a best without a last is never
        // shown. Here standing is non-null because lastScore came from it.
        val bestScore = standing.bestScore
        if (bestScore != null) {
            parts.add("best ${PowerDisplay.string(bestScore)}")
        }
    } else if (extra != null) {
        parts.add(extra)
    } else if (lastUsed == null) {
        parts.add("not rowed yet")
    }
    if (estimateIsDistance) {
        parts.add("no time estimate yet")
    }
    return parts.joinToString(separator = " · ")
}

/**
 * Badge colour for a row's origin: the app accent for "ZenmeRex", otherwise
 * the brand colour, falling back to a blue when it is missing or unparseable.
 */
@Composable
private fun ownerColour(origin: String, brandColour: String?): Color {
    // This check runs before parsing, so the brand colour never applies to "ZenmeRex".
    if (origin == "ZenmeRex") return AppTheme.Palette.accent
    return BrandColour.color(brandColour) ?: AppTheme.Palette.bandBlue
}

/**
 * The opened row: description, plan table, attempt count, More info, START
 * and, when the plan has scalable targets and a 5k best is known, the
 * effort stepper.
 */
@Composable
private fun WorkoutRowExpansion(
    template: WorkoutTemplate,
    pb5kSeconds: Int?,
    adjustment: EffortAdjustment,
    estimate: String?,
    display: MetricDisplay,
    history: WorkoutRowHistory,
    onInspect: (() -> Unit)?,
    onStart: ((EffortAdjustment) -> Unit)?,
    onEffortRatio: (Double) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        horizontalAlignment = Alignment.Start) {
        WorkoutDescriptionText(
            template.description,
            Modifier.padding(top = AppTheme.Spacing.xs),
            true,
        )
        WorkoutPlanTable(template = template, pb5kSeconds = pb5kSeconds, effort = adjustment, display = display)

        // Attempt count; nothing while not loaded or unreachable.
        val line = when (history) {
            // Both NotLoaded and Unreachable yield an empty line, which the check below hides.
            WorkoutRowHistory.NotLoaded -> ""
            WorkoutRowHistory.Unreachable -> ""
            is WorkoutRowHistory.Loaded -> if (history.attempts == 0) {
                "nothing recorded yet"
            } else {
                "${history.attempts} attempt${if (history.attempts == 1) "" else "s"}"
            }
        }
        if (line.isNotEmpty()) {
            AppText(text = line, style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary, modifier = Modifier.fillMaxWidth())
        }
        if (onInspect != null) {
            AppButton(onInspect, variant = ButtonVariant.Secondary,
                fullWidth = true, height = AppTheme.Control.moreInfoHeight) {
                AppText("More info...")
            }
        }
        if (onStart != null) {
            // The label is built as "START", then the effort percent only when the adjustment is
            // not normal, then the estimate when known, joined with " · ".
            val startLabel = buildList {
                add("START")
                if (!adjustment.isNormal) add(CompletionDisplay.percent(adjustment.percent))
                if (estimate != null) add(estimate)
            }.joinToString(" · ")
            // START passes the adjustment current at this composition, stepper changes included.
            AppButton({ onStart(adjustment) }, variant = ButtonVariant.Primary, size = ButtonSize.Big,
                fullWidth = true,
                modifier = Modifier.semantics { contentDescription = "Start ${template.title}" })
            {
                Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no description of its own; the button's semantics give "Start
                    // <title>".
                    AppIcon(Lucide.Play, null,
                        font = AppTheme.Typography.caption.copy(fontWeight = FontWeight.Bold))
                    AppText(startLabel,
                        style = buttonLabelStyle,
                        textAlign = TextAlign.Center)
                }
            }
        }
        // 5k best / 10 is the average 500m split in seconds.
        if (pb5kSeconds != null && pb5kSeconds > 0
            && template.hasScalableTarget
        ) {
            Box(modifier = Modifier.fillMaxWidth().appInset(AppTheme.Spacing.xs)) {
                // The stepper is shown only for a positive 5k best, so the split is never zero.
                // For example, a 1200 s 5k gives a 120.0 s split per 500 m, since 5000 / 500 = 10.
                EffortStepperRow(
                    pb5kSeconds.toDouble() / 10,
                    adjustment.ratio, onEffortRatio
                )
            }
        }
    }
}

/**
 * Makes the row clickable without an indication; returns the modifier
 * unchanged when [onClick] is null.
 */
@Composable
fun Modifier.plainRowTap(onClick: (() -> Unit)?): Modifier {
    if (onClick == null) return this
    val interaction = remember { MutableInteractionSource() }
    // A null indication means no ripple or highlight. The remembered interaction source is kept
    // across recompositions.
    return clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
