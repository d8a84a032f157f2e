/*
 * Gives the shape-detail screen one of three states: loading, a loaded detail, or a failure
 * message.
 */
package app.zenmerex.android.ui.comparison

import app.zenmerex.android.sync.ShapeDetail

/** The shape-detail screen's load state. */
sealed interface ShapeState {
    data object Loading : ShapeState
    data class Loaded(val detail: ShapeDetail) : ShapeState
    data class Failed(val message: String) : ShapeState
}
