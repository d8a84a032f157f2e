/*
 * Gives the shape list one of three states: loading, the loaded shapes, or a failure message.
 */
package app.zenmerex.android.ui.comparison

import app.zenmerex.android.sync.PieceShape

/** The shape list's load state. */
sealed interface ShapesState {
    data object Loading : ShapesState
    data class Loaded(val shapes: List<PieceShape>) : ShapesState
    data class Failed(val message: String) : ShapesState
}
