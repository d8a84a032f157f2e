package app.zenmerex.android.app

import app.zenmerex.android.sync.PieceShape
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncCredentials
import app.zenmerex.android.ui.comparison.ShapesState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The Benchmarks tab's model — the **cache-first** loading pattern: show the
 * last cached shapes for this account immediately, then refetch and overwrite.
 * State is an explicit sealed [ShapesState], so the tab distinguishes "not
 * loaded yet" from "loaded, no data" and SHOWS the error instead of a silent
 * empty list.
 *
 * The cache is reached only through the [cachedShapes]/[cacheShapes] hooks,
 * keyed by the account id read from `credentials.accountId` once per
 * `refresh()` run.
 */
class BenchmarksTabModel(
    private val client: SyncClient,
    private val credentials: SyncCredentials,
    private val scope: CoroutineScope,
    private val cachedShapes: (accountId: Int?) -> List<PieceShape>? = { null },
    private val cacheShapes: (accountId: Int?, shapes: List<PieceShape>) -> Unit = { _, _ -> },
) {
    // Stays Loading until the first refresh resolves.
    private val _state = MutableStateFlow<ShapesState>(ShapesState.Loading)
    val state: StateFlow<ShapesState> = _state.asStateFlow()

    // Counts refresh runs, so boards read beside the shapes reload even when the shapes come back
    // equal (a sign-out with no shapes, a saved record that forms no new shape).
    private val _refreshes = MutableStateFlow(0)
    val refreshes: StateFlow<Int> = _refreshes.asStateFlow()

    // Each call starts a new job and earlier runs are not cancelled, so overlapping runs write
    // state in whatever order they finish.
    fun refresh(): Job = scope.launch {
        _refreshes.value += 1
        // Read the account id once per run; it keys both cache hooks.
        val account = credentials.accountId
        // Signed out: there's nothing to fetch. Resolve to the empty loaded
        // state rather than an error or a spinning `Loading`.
        if (!credentials.isSignedIn) {
            // The cache hooks are never called for a signed-out account.
            _state.value = ShapesState.Loaded(emptyList())
            return@launch
        }
        // Cache-first: paint what we have for this account right now.
        cachedShapes(account)?.let { _state.value = ShapesState.Loaded(it) }
        runCatching { client.fetchShapes() }
            .onSuccess {
                // Keyed by the account read at the start of the run, so a run that outlives an
                // account switch still caches under the earlier id.
                cacheShapes(account, it)
                _state.value = ShapesState.Loaded(it)
            }
            .onFailure { e ->
                // A failed refresh with shapes already shown keeps them
                // (stale-while-error); only with nothing shown does the
                // error surface.
                if ((_state.value as? ShapesState.Loaded)?.shapes.orEmpty().isEmpty()) {
                    // An empty cached or fetched list counts as nothing shown, so the error
                    // replaces it. A null exception message falls back to fixed text.
                    _state.value = ShapesState.Failed(e.message ?: "Couldn't load your benchmarks")
                }
            }
    }
}
