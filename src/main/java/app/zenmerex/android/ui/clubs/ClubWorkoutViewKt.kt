/*
 * Builds the scrolling page for one club workout. The sections are stacked in a fixed order: deck,
 * live row, figure strip, actions, series neighbours, board, plan table and your attempts.
 * ClubWorkoutView works out the shared values once at the top and passes them to the sections and
 * to the helpers below. These values are the effort-adjusted template, the context series id, the
 * series entry, the share done and whether Start is allowed. The helpers turn workout data into
 * tag text, figures and neighbour lists without touching state. The only local state is the effort
 * ratio, which the stepper writes and which the Start button, the estimate, the plan bar and the
 * plan table all read.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.domain.estimateLabel
import app.zenmerex.android.domain.planCountLabel
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.library.LeaderRowView
import app.zenmerex.android.ui.live.EffortStepperRow
import app.zenmerex.android.ui.live.LiveEventLinks
import app.zenmerex.android.ui.live.LiveEventRow
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppPress
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AttemptsState
import app.zenmerex.android.ui.shared.BarTimeScale
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.ClubPicture
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.TagStyle
import app.zenmerex.android.ui.shared.WorkoutDescriptionText
import app.zenmerex.android.ui.shared.WorkoutPlanTable
import app.zenmerex.android.ui.shared.WorkoutTitleLine
import app.zenmerex.android.ui.shared.YourAttemptsSection
import app.zenmerex.android.ui.shared.appPress
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.appInset
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.buttonLabelStyle
import app.zenmerex.android.ui.shared.color
import com.composables.icons.lucide.CircleAlert
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.Trophy
import java.time.Instant
import java.util.Locale
import java.util.UUID
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.ui.shared.NavigationChevron

// The page for one club workout: its header, actions, series neighbours, board, plan and attempts.
@Composable
fun ClubWorkoutView(
    clubId: UUID,
    workout: ClubWorkoutItem,
    board: LeaderboardState,
    attempts: AttemptsState,
    modifier: Modifier = Modifier,
    clubName: String? = null,
    clubColour: String? = null,
    clubHasImage: Boolean = false,
    memberCount: Int? = null,
    pb5kSeconds: Int? = null,
    onOpenBoard: () -> Unit = {},
    series: SeriesSummary? = null,
    seriesWorkouts: List<ClubWorkoutItem> = emptyList(),
    isAdmin: Boolean = false,
    myName: String? = null,
    showsClub: Boolean = true,
    ownResults: Map<UUID, LeaderEntry> = emptyMap(),
    timeZone: String? = null,
    now: Instant = Instant.now(),
    clubErgType: ErgType? = null,
    currentErg: ErgType? = null,
    onStart: ((WorkoutTemplate, EffortAdjustment) -> Unit)? = null,
    onOpenNeighbour: (ClubWorkoutItem) -> Unit = {},
    onOpenSeries: ((SeriesSummary) -> Unit)? = null,
    onLoadOwnResult: (UUID) -> Unit = {},
    liveLinks: LiveEventLinks? = null,
    onWatchLive: (String) -> Unit = {},
) {
    // The unadjusted template is what Start hands to onStart, together with the adjustment as a
    // separate value. It also supplies the block check and the plan count label.
    val template = workout.asTemplate()
    // Schedule math lives in the workout's time zone, else the given one.
    val schedule = remember(clubId, timeZone, workout.timeZone) {
        // The remember keys mean the schedule is rebuilt only when the club id or either time zone
        // changes. For example, if workout.timeZone is null and the parameter names a zone, that
        // zone is used; if both are null, ClubSchedule.of receives null.
        ClubSchedule.of(clubId, workout.timeZone ?: timeZone)
    }

    // The effort ratio the coxswain picks; 1.0 applies no adjustment. Reseeded per workout.
    var effortRatio by remember(workout.id) { mutableStateOf(1.0) }
    // The estimate in the title, the plan bar, the time scale and the plan table all draw the
    // adjusted template. That is how moving the stepper reshapes every one of them together.
    val adjusted = EffortAdjustment(effortRatio).apply(template, pb5kSeconds)
    // The rows are read whatever the board state is. Below they decide between the empty state and
    // the rows, and they set the text of the board button.
    val rows = board.board

    // The series this workout is read in: the one it was opened from, else its default.
    val contextSeriesId = series?.id ?: workout.defaultSeriesId
    // Which entry this is: the one in the context series, else the own-training entry for
    // now, else the un-dated one.
    val entry: ClubSeriesEntry? = workout.entry(contextSeriesId)
        ?: workout.ownEntry(now)
        ?: workout.entry(null)
    // The club's erg, unless one is given.
    val clubErg = clubErgType ?: ClubErgs.erg(clubId)
    // The share done, read from the context series placement when there is one.
    val sharePercent: Int? = if (contextSeriesId != null) {
        // With a context series, its placement's share is used first. For example, a placement
        // with donePercent 40 gives 40, while a missing placement, or one with a null share, falls
        // back to workout.donePercent. A null result lets the race turnout show and switches the
        // figures to a member count.
        workout.placement(contextSeriesId)?.donePercent ?: workout.donePercent
    } else {
        workout.donePercent
    }
    // No Start for a race, an unavailable workout, or an occurrence that is still upcoming.
    val canStart = !workout.isGrandPrix && workout.available &&
        !(entry?.isUpcoming ?: false)
    // This can be null, so every use of brand has a fallback or accepts null. The board tint falls
    // back to inkMuted, and the schedule figure passes null ink on.
    val brand: Color? = BrandColour.color(clubColour)
    val uriHandler = LocalUriHandler.current

    // One scroll state serves the whole column, so every section scrolls together and none scrolls
    // on its own.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .appGround()
            .verticalScroll(rememberScrollState()),
    ) {
        // DECK — the parent club, the series tag, the title, the plan bar, the meta line,
        // the erg tag and the description.
        Column(
            modifier = Modifier.fillMaxWidth().appSectionBody().padding(vertical = AppTheme.Spacing.micro),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            // The parent club as a picture-and-name line, when the page shows it.
            if (showsClub && clubName != null) {
                // The club line is shown only when showsClub is true and a club name is given. The
                // name takes the remaining width after the picture.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ClubPicture(
                        clubID = clubId,
                        name = clubName,
                        colour = clubColour,
                        hasImage = clubHasImage,
                        size = AppTheme.ControlHeight.md,
                    )
                    AppText(
                        text = clubName,
                        modifier = Modifier.weight(1f),
                        style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
            // The series tag in the club's colour; it opens the series when it can.
            val seriesLabel = seriesTag(series, workout, entry, contextSeriesId)
            // seriesTag returns null when no series name can be found at all, and then no tag is
            // drawn.
            if (seriesLabel != null) {
                // The handler is copied into a local val so it can be smart-cast to non-null and
                // called inside the press and semantics lambdas.
                val seriesTapped = onOpenSeries
                // The tag is tappable only when both a series summary and a handler exist.
                // Otherwise the plain tag below is used.
                if (series != null && seriesTapped != null) {
                    var tagPlace = seriesTagPlace(entry, series)
                    if (tagPlace != null && tagPlace.isNotEmpty()) {
                        // The place text is capitalised only for the spoken state. For example,
                        // "workout 3 of 8" becomes "Workout 3 of 8", while the visible tag keeps
                        // the lower-case form.
                        tagPlace = tagPlace.substring(0, 1).uppercase(Locale.ROOT) + tagPlace.substring(1)
                    }
                    // tagPlace is a var, so it is frozen into a val that the semantics lambda can
                    // capture as a stable value.
                    val place = tagPlace
                    // clearAndSetSemantics replaces the tag's own semantics. A screen reader
                    // therefore hears "Open" plus the series name, with the place as its state,
                    // rather than the raw tag text. The onClick action returns true to report that
                    // it was handled.
                    Box(
                        Modifier
                            .appPress(AppPress.Tile) { seriesTapped(series) }
                            .clearAndSetSemantics {
                                contentDescription = "Open " + series.name
                                if (place != null) stateDescription = place
                                role = Role.Button
                                onClick { seriesTapped(series); true }
                            },
                    ) {
                        AppTag(seriesLabel, kind = TagKind.Club(clubColour), style = TagStyle.Inline)
                    }
                } else {
                    // This is the same tag without a press handler, for a workout read outside a
                    // known series or when no handler is given.
                    AppTag(seriesLabel, kind = TagKind.Club(clubColour), style = TagStyle.Inline)
                }
            }

            // The title, with the time estimate for a workout that is not a race.
            WorkoutTitleLine(title = workout.title, cost = if (workout.isGrandPrix) null else adjusted.estimateLabel(pb5kSeconds))

            // A race shows its lines, with the turnout only when no share is known; any
            // other workout shows its plan bar.
            if (workout.isGrandPrix) {
                // The turnout is passed only when no share is known, so a race never shows a share
                // figure and a turnout at the same time.
                val turnout = clubWorkoutTurnout(workout.doneCount, memberCount).takeIf { sharePercent == null }
                RaceLines(workout, turnout)
            } else if (template.blocks.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
                    IntervalBarView(
                        template = adjusted,
                        pb5kSeconds = pb5kSeconds,
                        height = AppTheme.Control.headerStrip,
                        gap = AppTheme.Control.workoutRowStripGap,
                    )
                    BarTimeScale(template = adjusted, pb5kSeconds = pb5kSeconds)
                }
            }

            // A race has no meta line, because its race lines above take that place.
            if (!workout.isGrandPrix) {
                AppText(
                    text = clubWorkoutMetaLine(
                        workout,
                        memberCount,
                        pb5kSeconds,
                        sharePercent,
                    ),
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }

            // The erg tag appears whenever the workout names an erg, races included.
            workout.ergType?.let { erg -> AppTag(text = erg.label) }

            // The workout's description, folded.
            WorkoutDescriptionText(workout.description)
        }

        // LIVE — the live event row, for any workout that is not a race.
        val showLive = if (liveLinks != null && !workout.isGrandPrix) liveLinks else null
        // liveLinks are dropped for a race, so a race never shows the live row even when links are
        // given.
        if (showLive != null) {
            LiveEventRow(links = showLive, onWatch = onWatchLive)
        }

        // FIGURES — shown only when there are any.
        workoutFigures(workout, memberCount, entry, now, schedule, brand, AppTheme.Palette.warning, sharePercent)
            .takeIf { it.isNotEmpty() }
            ?.let { cells ->
                ClubFigureStrip(
                    figures = cells,
                    modifier = Modifier.padding(horizontal = AppTheme.Spacing.md)
                        .padding(top = AppTheme.Spacing.xs),
                )
            }

        // ACTIONS — start, the race board link, the counting rule and the effort stepper.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md).padding(top = AppTheme.Spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            // Start appears only when starting is allowed and a handler exists. The wrong-erg note
            // sits inside this branch, so it is never shown without a Start button.
            if (canStart && onStart != null) {
                // The adjustment is rebuilt from the current ratio on each composition, and the
                // click lambda captures it. A tap therefore starts with the ratio the label shows.
                val adjustment = EffortAdjustment(effortRatio)
                // onStart is a nullable function parameter, so a non-null local lets the lambda
                // call it directly.
                val onStartNonNull = onStart // extracted for lambda capture
                AppButton(
                    onClick = { onStartNonNull(template, adjustment) },
                    modifier = Modifier.semantics { contentDescription = "Start ${workout.title}" },
                    variant = ButtonVariant.Primary, size = ButtonSize.Big,
                    fullWidth = true,
                ) {
                    val labelStyle = buttonLabelStyle
                    AppIcon(Lucide.Play, null, font = AppTheme.Typography.caption, filled = true)
                    Spacer(Modifier.width(AppTheme.Spacing.xs))
                    // The label says just "Start" when the adjustment is normal. Otherwise it
                    // appends the effort percent after a middle dot, formatted by
                    // CompletionDisplay.percent.
                    AppText(
                        text = if (adjustment.isNormal) "Start"
                            else "Start · ${CompletionDisplay.percent(adjustment.percent)}",
                        style = labelStyle,
                    )
                }
                // A quiet caution when the club's erg and your current erg differ.
                val wrongErg = wrongErgNote(clubErg, currentErg)
                // wrongErgNote returns null when the club erg is unknown or matches the current
                // erg. If the club erg is known and the current erg is null, the note still
                // appears.
                if (wrongErg != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro), verticalAlignment = Alignment.CenterVertically) {
                        AppIcon(Lucide.CircleAlert, null, tint = AppTheme.Palette.warning, font = AppTheme.Typography.caption)
                        AppText(text = wrongErg, style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.warning)
                    }
                }
            }
            // A race's board is external, so the page links to it.
            val boardUrl = workout.game?.boardUrl
            // The race board button needs both a race and a board URL. It calls openUri directly
            // inside the click lambda.
            if (workout.isGrandPrix && boardUrl != null) {
                AppButton(onClick = { uriHandler.openUri(boardUrl) },
                    modifier = Modifier.semantics { contentDescription = "See the race board" },
                    variant = ButtonVariant.Secondary, fullWidth = true) { AppText("Open the race board") }
            }
            // The counting rule, when there is one.
            val racePlaceRule = raceCountingRule(workout)
            // For a non-race workout with an empty rule, raceCountingRule returns an empty string,
            // and then no caption is drawn.
            if (racePlaceRule.isNotEmpty()) {
                AppText(
                    text = racePlaceRule,
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textTertiary,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
            // The coxswain's own effort, when the plan has a target it can scale.
            if (canStart && pb5kSeconds != null && pb5kSeconds > 0 && template.hasScalableTarget) {
                // pb5kSeconds / 10.0 splits the 5k time into ten 500 m parts, so 1200 seconds
                // gives a pace of 120.0. The stepper writes straight into effortRatio, and that
                // recomposes the page with the new adjusted template.
                EffortStepperRow(
                    pbPace = pb5kSeconds / 10.0, ratio = effortRatio, onRatio = { effortRatio = it },
                    modifier = Modifier.fillMaxWidth().appInset(AppTheme.Spacing.xs),
                )
            }
        }

        // IN THE SERIES — the neighbouring workouts; each row opens the neighbour's page.
        val siblings = neighbours(
            workout = workout,
            seriesId = contextSeriesId,
            entry = entry,
            all = seriesWorkouts,
            isAdmin = isAdmin,
            now = now,
        )
        // neighbours returns an empty list when there is no context series or no position, and
        // then the whole section, with its spacer and band, is skipped.
        if (siblings.isNotEmpty()) {
            Spacer(Modifier.padding(top = AppTheme.Spacing.md))
            SectionBand(
                title = "In the series",
                detail = seriesProgress(series),
            )
            // Hairlines are drawn only between rows, never above the first row.
            Column(modifier = Modifier.appListBand(), verticalArrangement = Arrangement.Top) {
                siblings.forEachIndexed { index, sibling ->
                    if (index > 0) HairlineDivider(color = AppTheme.Palette.hairline)
                    // A neighbour that is not upcoming loads its own result.
                    LaunchedEffect(sibling.id) {
                        // The LaunchedEffect is keyed on the sibling id, so each neighbour asks
                        // for its result once when it appears, and again only if its id changes. A
                        // neighbour with no entry counts as not upcoming, so its result is
                        // requested too.
                        if (sibling.entry(contextSeriesId)?.isUpcoming != true) {
                            onLoadOwnResult(sibling.id)
                        }
                    }
                    // The row reads ownResults for its result line, so a result loaded through
                    // onLoadOwnResult shows up once the caller passes it back in.
                    NeighbourRow(
                        w = sibling,
                        seriesId = contextSeriesId,
                        ownResults = ownResults,
                        now = now,
                        schedule = schedule,
                        onClick = { onOpenNeighbour(sibling) },
                    )
                }
            }
        }

        // THE BOARD — hidden for a race. Best per person: the top rows, then your own place
        // when the board reports it.
        if (board !is LeaderboardState.Hidden && !workout.isGrandPrix) {
            // The board section shows for any state except Hidden, including an empty board, and
            // never for a race.
            SectionBand(title = "Board", detail = "best per person")
            Column(modifier = Modifier.fillMaxWidth().appSectionBody(), verticalArrangement = Arrangement.Top) {
                // An empty board shows the empty state, but the open button below is still drawn.
                if (rows.isEmpty()) {
                    EmptyStateView(
                        icon = Lucide.Trophy,
                        title = "Nobody has rowed it yet.",
                        message = "The first result opens the board.",
                        compact = true,
                        modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.xs),
                    )
                } else {
                    // boardRows splits the rows into the top rows and your own entry. It uses the
                    // workout's own result and your name, and your entry may be null.
                    val partition = boardRows(rows, workout.myResult, myName)
                    val top = partition.top
                    val mine = partition.me
                    // Gaps are counted against the board's first row.
                    val leader = rows.firstOrNull()
                    // The gap colours passed on are the brand colour, or inkMuted when there is
                    // none, and the success colour.
                    val clubTint = brand ?: AppTheme.Palette.inkMuted
                    val leadMode = AppTheme.Palette.success
                    top.forEach { entry ->
                        LeaderRowView(
                            entry = entry,
                            pb5kSeconds = pb5kSeconds,
                            gap = boardGap(entry, leader, clubTint, leadMode),
                            schedule = schedule,
                        )
                    }
                    // YOUR PLACE — your own row beneath the top rows, set off by a hairline.
                    if (mine != null) {
                        HairlineDivider(
                            modifier = Modifier.padding(top = AppTheme.Spacing.sm, bottom = AppTheme.Spacing.xs),
                        )
                        // Your row uses the same leader and colours as the top rows, so the gaps
                        // stay comparable.
                        val mineGap = boardGap(mine, leader, clubTint, leadMode)
                        LeaderRowView(
                            entry = mine,
                            modifier = Modifier.semantics { contentDescription = "Your place" },
                            pb5kSeconds = pb5kSeconds,
                            gap = mineGap,
                            schedule = schedule,
                        )
                    }
                }
                // Tell them when the board is fuller, and open it.
                Spacer(Modifier.padding(top = AppTheme.Spacing.xs))
                // The button label depends on the number of rows. For example, 12 rows gives "All
                // 12 results", while 0 to 3 rows gives "Open the board".
                AppButton(
                    text = if (rows.size > 3) "All ${rows.size} results" else "Open the board",
                    onClick = onOpenBoard,
                    variant = ButtonVariant.Secondary,
                    fullWidth = true,
                    height = AppTheme.ControlHeight.lg,
                )
            }
        }

        // THE PLAN — the rep structure as a table.
        if (template.blocks.isNotEmpty() && !workout.isGrandPrix) {
            // The plan uses the same block check as the plan bar in the deck, and it is also never
            // shown for a race.
            SectionBand(
                title = "The plan",
                detail = template.planCountLabel,
            )
            Column(
                modifier = Modifier.fillMaxWidth().appSectionBody(),
                verticalArrangement = Arrangement.Top,
            ) {
                // The table draws the adjusted template, so its targets follow the effort stepper
                // just like the bar above.
                WorkoutPlanTable(template = adjusted, pb5kSeconds = pb5kSeconds)
            }
        }

        // YOUR ATTEMPTS
        YourAttemptsSection(state = attempts)
    }
}

private fun readEffortRatio(effortRatio: MutableState<Double>): Double = effortRatio.value

private fun writeEffortRatio(effortRatio: MutableState<Double>, value: Double) {
    effortRatio.value = value
}

private fun openRaceBoard(columnScope: ColumnScope, uriHandler: UriHandler, raceBoard: String) {
    // Best-effort launch; failures are ignored.
    runCatching { uriHandler.openUri(raceBoard) }
}

@Composable
private fun RaceLines(workout: ClubWorkoutItem, turnout: String?) {
    // The race section has two left-aligned lines: a headline, then a line you can select.
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            text = listOfNotNull(workout.grandPrixLine ?: "Grand Prix", turnout).joinToString(" \u00b7 "),
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.ink,
        )
        // The prefix is bold and the game code follows it when one exists, so a race without a
        // code shows only the prefix.
        val race = buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Ride it in Grand Prix") }
            workout.game?.code?.let { append(" \u00b7 code $it") }
        }
        // SelectionContainer lets the user select the text, so the code can be copied by hand.
        androidx.compose.foundation.text.selection.SelectionContainer {
            androidx.compose.foundation.text.BasicText(
                text = race,
                style = AppTheme.Typography.subheadline.copy(color = AppTheme.Palette.inkMuted),
            )
        }
    }
}

/**
 * A race with an empty rule gets the fallback built from its game code, which may be null. Any
 * other workout returns its own rule unchanged, and an empty rule is hidden by the caller.
 */
fun raceCountingRule(workout: ClubWorkoutItem): String =
    if (workout.isGrandPrix && workout.countingRule.isEmpty()) {
        ClubWorkoutItem.grandPrixCountingFallback(workout.game?.code)
    } else workout.countingRule

fun seriesTag(
    series: SeriesSummary?,
    workout: ClubWorkoutItem,
    entry: ClubSeriesEntry?,
    contextSeriesId: UUID? = null,
): String? {
    // The name is looked up in order: the summary's name, then the context placement's series
    // name, then the workout's own series name. If none is found, the function returns null and no
    // tag is drawn.
    val name = series?.name
        ?: contextSeriesId?.let { workout.placement(it)?.seriesName }
        ?: workout.seriesName
        ?: return null
    // Without a place the tag is just the name. For example, a series named "Winter ladder" at
    // position 3 of 8 gives "Winter ladder · workout 3 of 8".
    val place = seriesTagPlace(entry, series) ?: return name
    return "$name \u00b7 $place"
}

fun seriesTagPlace(entry: ClubSeriesEntry?, series: SeriesSummary?): String? {
    // No entry, or an entry with no position, gives no place.
    val position = entry?.position ?: return null
    // The entry's own count comes first, then the series count. For example, position 2 with a
    // null entry count and a series count of 6 gives "workout 2 of 6".
    val total = entry?.placeCount ?: series?.placeCount ?: return null
    return "workout $position of $total"
}

fun wrongErgNote(clubErg: ErgType?, current: ErgType?): String? {
    // The note appears only when the club erg is known and differs from the current erg, which
    // includes a current erg of null.
    if (clubErg == null || current == clubErg) return null
    return "This club counts ${clubErg.label} results only"
}

private fun seriesProgress(series: app.zenmerex.android.sync.SeriesSummary?): String? {
    // Both counts must be present and the opened count must be above zero. For example, 3 done of
    // 5 opened gives "3 of 5 so far", while 0 opened gives no detail text.
    val done = series?.doneSoFar ?: return null
    val opened = series.openedCount ?: return null
    if (opened <= 0) return null
    return "$done of $opened so far"
}

private fun neighbours(
    workout: ClubWorkoutItem,
    seriesId: UUID?,
    entry: ClubSeriesEntry?,
    all: List<ClubWorkoutItem>,
    isAdmin: Boolean,
    now: Instant,
): List<ClubWorkoutItem> {
    // Without a series there are no neighbours to find.
    if (seriesId == null) return emptyList()
    // Without this workout's position there is nothing to place the others around.
    val mine = entry?.position ?: return emptyList()
    // Only workouts with an entry in this series are kept. Members also lose any that are not open
    // to them, though the current workout always stays, and admins see all. The list is then
    // sorted by position, with a missing position counted as 0.
    val siblings = all
        .filter { it.entry(seriesId) != null }
        .filter { isAdmin || it.id == workout.id || it.isOpenForMembers(seriesId, now) }
        .sortedBy { it.entry(seriesId)?.position ?: 0 }
    // before is the nearest lower position and after is the nearest higher one. For example, with
    // positions 1, 2, 4 and 5 around position 3, they are 2 and 4. If 4 is hidden from a member,
    // after becomes 5.
    val before = siblings.lastOrNull { (it.entry(seriesId)?.position ?: 0) < mine }
    val after = siblings.firstOrNull { (it.entry(seriesId)?.position ?: 0) > mine }
    // The result holds at most two workouts, the earlier one first, and never the current workout.
    return listOfNotNull(before, after).filter { it.id != workout.id }
}

fun workoutFigures(
    workout: ClubWorkoutItem,
    memberCount: Int?,
    entry: ClubSeriesEntry?,
    now: Instant,
    schedule: ClubSchedule,
    brand: Color?,
    warning: Color,
    donePercent: Int?,
): List<ClubFigure> {
    // The list has at most two figures: completion first, then the schedule.
    val figures = mutableListOf<ClubFigure>()
    // A percentage when one is given, otherwise the count out of the members, only when
    // there are members.
    val doneCount = workout.doneCount
    // A known percentage always wins. The count form needs both counts and at least one member, so
    // 7 done with 20 members gives "7" with the tail " of 20", and 0 members gives no completion
    // figure.
    if (donePercent != null) {
        figures += ClubFigure(CompletionDisplay.percent(donePercent), "have rowed it")
    } else if (doneCount != null && memberCount != null && memberCount > 0) {
        figures += ClubFigure("$doneCount", "have rowed it", tail = " of $memberCount")
    }
    scheduleFigure(workout, entry, now, schedule, brand, warning)?.let { figures += it }
    return figures
}

private fun scheduleFigure(
    workout: ClubWorkoutItem,
    entry: ClubSeriesEntry?,
    now: Instant,
    schedule: ClubSchedule,
    brand: Color?,
    warning: Color,
): ClubFigure? = when (entry?.state) {
    // A non-null state proves that entry is non-null in these branches. A closed entry without a
    // closing moment still shows "Closed", with an empty label.
    ScheduleState.Closed -> entry.closesAt?.let {
        ClubFigure(schedule.moment(it, now), "closed", phrase = true)
    } ?: ClubFigure("Closed", "", phrase = true)
    // Always and Open render the same: the warning colour when it closes today, otherwise brand,
    // which may be null.
    ScheduleState.Always -> entry.closesAt?.let {
        ClubFigure(
            schedule.moment(it, now),
            "open until",
            phrase = true,
            ink = if (entry.closesToday(now, schedule)) warning else brand,
        )
    }
    // This branch repeats the Always branch, including its null result when closesAt is null.
    ScheduleState.Open -> entry.closesAt?.let {
        ClubFigure(
            schedule.moment(it, now),
            "open until",
            phrase = true,
            ink = if (entry.closesToday(now, schedule)) warning else brand,
        )
    }
    // An upcoming entry shows when it opens, and shows nothing if no opening moment is set.
    ScheduleState.Upcoming -> entry.opensAt?.let {
        ClubFigure(schedule.moment(it, now), "opens", phrase = true)
    }
    null -> workout.window?.let {
        // With no entry, the workout's window is used. An available workout shows the window as
        // the value and "window" as the label. An unavailable one shows "Not open" with the window
        // as the label. No window gives no figure.
        ClubFigure(if (workout.available) it else "Not open", if (workout.available) "window" else it, phrase = true)
    }
}

@Composable
private fun NeighbourRow(
    w: ClubWorkoutItem,
    seriesId: UUID?,
    ownResults: Map<UUID, LeaderEntry>?,
    now: Instant,
    schedule: ClubSchedule,
    onClick: () -> Unit,
) {
    // The entry in the given series drives the position, the title colour and the result line.
    val e = w.entry(seriesId)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = AppTheme.Control.logRowHeight)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The position is empty when there is no entry. The minimum width and tabular digits keep
        // titles lined up whether the position has one digit or two.
        AppText(
            text = e?.position?.toString() ?: "",
            modifier = Modifier.widthIn(min = AppTheme.Control.clubPlaceColumn),
            style = AppTheme.Typography.subheadline.copy(
                fontWeight = FontWeight.Black,
                fontFeatureSettings = "tnum",
            ),
            color = AppTheme.Palette.textTertiary,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                text = w.title,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = if (e?.isUpcoming == true) AppTheme.Palette.textSecondary else AppTheme.Palette.textPrimary,
            )
            // neighbourLine returns the text, a tone and whether the line is your own result,
            // which makes it bold. Done maps to the success colour, Soon to warning, and any other
            // tone to tertiary. A null result drops the line.
            neighbourLine(e, ownResults?.get(w.id), now, schedule)?.let { (text, tone, mine) ->
                AppText(
                    text = text,
                    style = AppTheme.Typography.caption.copy(
                        fontWeight = if (mine) FontWeight.Bold else FontWeight.Normal,
                    ),
                    color = when (tone) {
                        ClubOverview.Tone.Done -> AppTheme.Palette.success
                        ClubOverview.Tone.Soon -> AppTheme.Palette.warning
                        else -> AppTheme.Palette.textTertiary
                    },
                )
            }
        }
        NavigationChevron()
    }
}
