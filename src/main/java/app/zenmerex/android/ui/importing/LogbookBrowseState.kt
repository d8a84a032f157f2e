/*
 * Models the Logbook browse screen as one of four states: loading, loaded with its data, not
 * connected, or failed with a message to show.
 */
package app.zenmerex.android.ui.importing

import app.zenmerex.android.sync.LogbookBrowse

sealed interface LogbookBrowseState {
  data object Loading : LogbookBrowseState

  data class Loaded(val browse: LogbookBrowse) : LogbookBrowseState

  data object NotConnected : LogbookBrowseState

  /**
   * The default message applies when the caller passes no more specific text.
   */
  data class Failed(val message: String = "Couldn't reach your Concept2 Logbook.") : LogbookBrowseState
}
