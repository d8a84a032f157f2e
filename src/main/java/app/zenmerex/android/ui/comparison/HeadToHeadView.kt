package app.zenmerex.android.ui.comparison

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zenmerex.android.sync.PiecePart
import app.zenmerex.android.ui.shared.ListNoticeRow
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.appGround

/**
 * Callbacks default to no-ops, so a caller passing only state gets a display whose controls do
 * nothing. A null primary or pane is handed to the model unchanged.
 */
@Composable
fun HeadToHeadView(
    state: HeadToHeadState,
    modifier: Modifier = Modifier,
    primary: HeadToHeadPrimary? = HeadToHeadPrimary.Watts,
    average: Boolean = true,
    pane: HeadToHeadPane? = HeadToHeadPane.None,
    scrub: Int? = null,
    onPrimary: (HeadToHeadPrimary) -> Unit = {},
    onAverage: (Boolean) -> Unit = {},
    onPane: (HeadToHeadPane) -> Unit = {},
    onScrub: (Int) -> Unit = {},
    onRetry: () -> Unit = {},
    onPickSide: (HeadToHeadSide) -> Unit = {},
    onOpenSession: (String) -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxSize().appGround().verticalScroll(rememberScrollState()),
    ) {
        when (state) {
            is HeadToHeadState.Failed -> {
                val notice = state.failure.notice
                ListNoticeRow(notice.title, notice.message)
            }
            is HeadToHeadState.Loading -> LoadingRow(fetching = state.fetching)
            is HeadToHeadState.Loaded -> {
                // The model is rebuilt on every recomposition from the answer and the current
                // selections, so changing primary, average or pane takes effect without a new
                // state.
                val model = HeadToHeadModel(state.answer, primary, average, pane)
                Heads(model, onPickSide, onOpenSession)
                Delta(model)
                Controls(primary, onPrimary, average, onAverage)
                PlotSlot(model, scrub, onScrub, onPane, onRetry)
                val parts = state.answer.parts
                // Without split parts, fall back to the whole-piece figures.
                if (!parts.isNullOrEmpty()) SplitTable(model, parts)
                else {
                    SectionBand("Both pieces")
                    Figures(model)
                }
            }
        }
    }
}

private const val EM_DASH = "—"
private const val HATCH = "\u25a8"
private const val HEAD_DATE_MIN_SCALE = 0.7f
private const val SPLIT_MIN_SCALE = 0.6f
private val READOUT_DOT_COLUMN = 12.dp
private val READOUT_DOT = 10.dp
private val FIGURE_COL = 70.dp
private val FIGURE_DELTA_COL = 60.dp
