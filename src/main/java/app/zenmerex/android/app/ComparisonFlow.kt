/*
 * Renders a stack of comparison routes as Compose pages. Each page fetches its own data from
 * SyncClient and keeps its own UI state. ComparisonFlow draws the page for the last route and
 * sends system back to onPop, while pages move forward by calling onPush. The shape page lets the
 * user highlight two pieces and pushes a head-to-head. The head-to-head page pushes a piece picker
 * for one side, and the picker's choice pops itself and replaces the head-to-head beneath it with
 * a copy holding the new id. Fetch failures become page state instead of propagating, and
 * failureOf sorts the head-to-head errors into failure kinds.
 */
package app.zenmerex.android.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.domain.DistanceDisplay
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.SessionTime
import app.zenmerex.android.sync.ShapeDetail
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.ui.comparison.ComparisonFailure
import app.zenmerex.android.ui.comparison.HeadToHeadPane
import app.zenmerex.android.ui.comparison.HeadToHeadPrimary
import app.zenmerex.android.ui.comparison.HeadToHeadSide
import app.zenmerex.android.ui.comparison.HeadToHeadState
import app.zenmerex.android.ui.comparison.HeadToHeadView
import app.zenmerex.android.ui.comparison.ShapeSort
import app.zenmerex.android.ui.comparison.ShapeState
import app.zenmerex.android.ui.comparison.ShapeView
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.ListNoticeRow
import app.zenmerex.android.ui.shared.PBBadge
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appGround

import java.io.IOException

/**
 * The comparison stack: shows the page for the top ComparisonRoute; system back pops it.
 */
@Composable
fun ComparisonFlow(
    client: SyncClient,
    stack: List<ComparisonRoute>,
    onPush: (ComparisonRoute) -> Unit,
    onPop: () -> Unit,
    onReplace: (ComparisonRoute, ComparisonRoute) -> Unit,
    onOpenSession: (String) -> Unit,
) {
    // An empty stack renders nothing and registers no back handler, so back presses fall through
    // to whatever hosts this flow.
    val top = stack.lastOrNull() ?: return
    // Every back press pops exactly one route, whichever page is on top.
    BackHandler(onBack = onPop)
    when (top) {
        is ComparisonRoute.Shape -> ShapePage(client, top.key, onPop, onPush, onOpenSession)
        is ComparisonRoute.HeadToHead -> HeadToHeadPage(client, top, onPop, onPush, onOpenSession)
        is ComparisonRoute.PickPiece -> PiecePickerPage(client, top, onPop) { picked ->
            // Put the picked piece on the chosen side of the head-to-head below this picker.
            val base = stack.getOrNull(stack.size - 2) as? ComparisonRoute.HeadToHead
            // The pop comes first, so base becomes the top again. If the route below the picker is
            // not a HeadToHead, the pick only closes the picker and changes nothing else.
            onPop()
            if (base != null) {
                // Only the side named by the picker changes, and shapeKey and title carry over
                // from base. For example, a side-B picker over (a="x", b="y") that picks "z"
                // yields (a="x", b="z").
                val swapped = if (top.side == HeadToHeadSide.A) base.copy(a = picked) else base.copy(b = picked)
                onReplace(base, swapped)
            }
        }
    }
}

/**
 * All four pieces of state are keyed on the shape key, so opening another shape resets the
 * highlights, the sort and show-all along with the loaded detail.
 */
@Composable
private fun ShapePage(
    client: SyncClient,
    key: String,
    onBack: () -> Unit,
    onPush: (ComparisonRoute) -> Unit,
    onOpenSession: (String) -> Unit,
) {
    var state by remember(key) { mutableStateOf<ShapeState>(ShapeState.Loading) }
    var highlighted by remember(key) { mutableStateOf<List<String>>(emptyList()) }
    var sort by remember(key) { mutableStateOf(ShapeSort.Best) }
    var showingAll by remember(key) { mutableStateOf(false) }
    // The fetch reruns only when key changes. A failure whose exception has no message falls back
    // to the generic unreachable text.
    LaunchedEffect(key) {
        state = runCatching { client.fetchShape(key) }
            .fold({ ShapeState.Loaded(it) }, { ShapeState.Failed(it.message ?: "Couldn't reach the server.") })
    }
    // The title stays empty while loading and after a failure.
    val shapeLabel = (state as? ShapeState.Loaded)?.detail?.shape?.label.orEmpty()
    Column(Modifier.fillMaxSize().appGround()) {
        AppBackButton(title = shapeLabel, onBack = onBack)
        // onCompare passes this page's key as shapeKey, so the head-to-head can open a picker
        // before its own answer has loaded.
        ShapeView(
            state = state,
            picked = highlighted,
            sort = sort,
            showsAll = showingAll,
            onTogglePick = { id ->
                highlighted = when {
                    // Tapping a highlighted id removes it, and with fewer than two highlighted the
                    // id is appended. For example, [p1, p2] followed by a tap on p3 gives [p1,
                    // p3].
                    id in highlighted -> highlighted - id
                    highlighted.size < 2 -> highlighted + id
                    else -> highlighted.dropLast(1) + id // at most two: the latest pick is replaced
                }
            },
            onSort = { sort = it },
            onShowAll = { showingAll = true },
            onOpenSession = onOpenSession,
            onCompare = { a, b -> onPush(ComparisonRoute.HeadToHead(a = a.id, b = b.id, shapeKey = key)) },
        )
    }
}

/**
 * The fetched state, the scrub position and the retry counter are keyed on the route, so a
 * different pair of pieces starts from a fresh load. The display choices use unkeyed remember.
 */
@Composable
private fun HeadToHeadPage(
    client: SyncClient,
    route: ComparisonRoute.HeadToHead,
    onBack: () -> Unit,
    onPush: (ComparisonRoute) -> Unit,
    onOpenSession: (String) -> Unit,
) {
    // This counter exists only to restart the effect below; onRetry bumps it, and the same route
    // is fetched again.
    var reloadToken by remember(route) { mutableIntStateOf(0) }
    var state by remember(route) { mutableStateOf<HeadToHeadState>(HeadToHeadState.Loading(fetching = false)) }
    var primary by remember { mutableStateOf(HeadToHeadPrimary.Watts) }
    var average by remember { mutableStateOf(true) }
    var openedPane by remember { mutableStateOf(HeadToHeadPane.None) }
    var scrubSeconds by remember(route) { mutableStateOf<Int?>(null) }
    LaunchedEffect(route, reloadToken) {
        // Resetting to Loading first means a retry replaces the old failure with the loading state
        // while the request runs.
        state = HeadToHeadState.Loading(fetching = false)
        state = runCatching { client.fetchHeadToHead(route.a, route.b) }
            .fold({ HeadToHeadState.Loaded(it) }, { HeadToHeadState.Failed(failureOf(it)) })
    }
    val answer = (state as? HeadToHeadState.Loaded)?.answer
    // The loaded answer's shape key wins over the route's. When both are null, onPickSide does
    // nothing.
    val shapeKey = answer?.shape?.key ?: route.shapeKey
    Column(Modifier.fillMaxSize().appGround()) {
        // The title comes from the route's own title, then the loaded shape label, then the fixed
        // fallback.
        AppBackButton(
            title = route.title ?: answer?.shape?.label ?: "Head to head",
            onBack = onBack,
        )
        HeadToHeadView(
            state = state,
            primary = primary,
            average = average,
            pane = openedPane,
            scrub = scrubSeconds,
            onPrimary = { primary = it },
            onAverage = { average = it },
            onPane = { openedPane = it },
            onScrub = { scrubSeconds = it },
            onRetry = { reloadToken += 1 },
            onPickSide = { side ->
                if (shapeKey != null) {
                    // taken is the id on the opposite side, so the picker can disable it. Picking
                    // for side A excludes route.b, and picking for side B excludes route.a.
                    onPush(
                        ComparisonRoute.PickPiece(
                            side = side,
                            shapeKey = shapeKey,
                            taken = if (side == HeadToHeadSide.A) route.b else route.a,
                        ),
                    )
                }
            },
            onOpenSession = onOpenSession,
        )
    }
}

/**
 * Maps the sync client's errors onto the head-to-head page's failure states:
 *  - 422 → "not comparable", with the server's detail verbatim;
 *  - network/unconfigured → unreachable;
 *  - anything else → the generic error.
 */
fun failureOf(error: Throwable): ComparisonFailure = when (error) {
    is SyncError.Http ->
        if (error.status == 422) ComparisonFailure.NotComparable(error.serverDetail ?: error.message.orEmpty())
        else ComparisonFailure.Error(error.serverDetail ?: error.message.orEmpty())
    is SyncError.NotConfigured, is IOException -> ComparisonFailure.Unreachable
    is SyncError ->
        if (error.cause is IOException) ComparisonFailure.Unreachable
        else ComparisonFailure.Error(error.message.orEmpty())
    else -> ComparisonFailure.Error(error.message.orEmpty())
}

/**
 * Loads the shape detail for the route's shapeKey and lists its pieces. Tapping a piece hands its
 * id to onPick.
 */
@Composable
private fun PiecePickerPage(
    client: SyncClient,
    route: ComparisonRoute.PickPiece,
    onBack: () -> Unit,
    onPick: (String) -> Unit,
) {
    var detail by remember(route.shapeKey) { mutableStateOf<ShapeDetail?>(null) }
    var loadError by remember(route.shapeKey) { mutableStateOf<String?>(null) }
    // No reset happens before the fetch; a new shapeKey clears detail and loadError through their
    // remember keys instead.
    LaunchedEffect(route.shapeKey) {
        runCatching { client.fetchShape(route.shapeKey) }
            .onSuccess { detail = it }
            .onFailure { loadError = it.message ?: "Couldn't reach the server." }
    }
    Column(Modifier.fillMaxSize().appGround()) {
        // The title names which side is being chosen: side A reads "This piece", and side B reads
        // "Against".
        AppBackButton(title = if (route.side == HeadToHeadSide.A) "This piece" else "Against", onBack = onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val current = detail
            if (current != null) {
                // The metric decides which figure the right-hand column shows for each piece.
                val metric = current.shape.metric
                AppText(
                    "${current.shape.label} · ${current.shape.reps} reps",
                    modifier = Modifier.padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
                    style = AppTheme.Typography.subheadline,
                    color = AppTheme.Palette.textSecondary,
                )
                current.pieces.forEach { piece ->
                    val isTaken = piece.id == route.taken
                    // The taken piece is dimmed to 0.4 alpha and not clickable, so both sides
                    // cannot get the same piece.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isTaken, role = Role.Button) { onPick(piece.id) }
                            .heightIn(min = AppTheme.ControlHeight.tap)
                            .padding(horizontal = AppTheme.Spacing.md)
                            .alpha(if (isTaken) 0.4f else 1f),
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A piece without a start time shows a dash.
                                AppText(
                                    piece.startedAt?.let { SessionTime.dateTime(it, piece.timezone) } ?: "—",
                                    style = AppTheme.Typography.subheadline,
                                )
                                // The badge marks the piece whose id matches the shape's bestId.
                                if (current.shape.bestId == piece.id) PBBadge("Best")
                            }
                            AppText(
                                text = if (isTaken) "the other piece" else piece.context,
                                style = AppTheme.Typography.caption,
                                color = AppTheme.Palette.textSecondary,
                            )
                        }
                        // For a shape whose metric is "time" this column shows distance. For any
                        // other metric value it shows duration in hours, minutes and seconds.
                        AppText(
                            if (metric == "time") DistanceDisplay.string(piece.distanceM) else LiveFormat.hms(piece.durationS),
                            style = AppTheme.Typography.subheadline.copy(
                                fontWeight = FontWeight.SemiBold,
                                fontFeatureSettings = "tnum",
                            ),
                        )
                        // A null pace shows a dash.
                        AppText(
                            piece.pace?.let { PaceMath.formatTenths(it) } ?: "—",
                            style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                            color = AppTheme.Palette.textSecondary,
                        )
                    }
                    HairlineDivider()
                }
            } else if (loadError != null) {
                // This branch shows only when the fetch failed, because a loaded detail is checked
                // first.
                ListNoticeRow("Couldn't load the reps", loadError.orEmpty())
            } else {
                // The spinner shows while neither a detail nor an error has arrived.
                Box(Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.xl), contentAlignment = Alignment.Center) { Spinner() }
            }
        }
    }
}
