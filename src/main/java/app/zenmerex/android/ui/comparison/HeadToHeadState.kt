/*
 * Holds what the screen shows: a loading flag, a fetched answer, or a comparison failure.
 */
package app.zenmerex.android.ui.comparison

import app.zenmerex.android.sync.PieceHeadToHead

/** The head-to-head screen's three states. */
sealed interface HeadToHeadState {
    data class Loading(val fetching: Boolean) : HeadToHeadState

    /**
     * Carries the answer type that HeadToHeadModel builds its chart lines and readout from.
     */
    data class Loaded(val answer: PieceHeadToHead) : HeadToHeadState

    data class Failed(val failure: ComparisonFailure) : HeadToHeadState
}
