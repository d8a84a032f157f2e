package app.zenmerex.android.ui.importing

import app.zenmerex.android.sync.LogbookGroup

/** Which surface the importer is showing inside its one full-screen route. */
private sealed interface ImportPage {
  data object Door : ImportPage
  data object Browse : ImportPage
  /**
   * siblings keeps the neighbouring groups alongside the one opened.
   */
  data class Group(val group: LogbookGroup, val siblings: List<LogbookGroup>) : ImportPage
}
