/*
 * A grid entry: either a list of composable cells or one composable.
 */
package app.zenmerex.android.ui.library

import androidx.compose.runtime.Composable

sealed interface GridPiece {
    class Cells(val cells: List<@Composable () -> Unit>) : GridPiece

    class Full(val content: @Composable () -> Unit) : GridPiece
}
