/*
 * Provides a BoxScope lambda that takes a BoardRow and draws a tint only when that row belongs to
 * the current user. It draws nothing for any other row.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.zenmerex.android.sync.BoardRow
import app.zenmerex.android.ui.shared.AppTheme

object ClubSeriesViewSingletons {

    // Tints the current user's row on the board.
    internal val meRowWashContent: @Composable BoxScope.(BoardRow) -> Unit = { row ->
        if (row.isMe) {
            // The Spacer fills the enclosing Box. Its colour is bandLime with alpha set to
            // AppTheme.Control.meWash, so how strong the tint is depends on that constant.
            Spacer(Modifier
                    .fillMaxSize()
                    .background(AppTheme.Palette.bandLime.copy(alpha = AppTheme.Control.meWash)))
        }
    }
}
