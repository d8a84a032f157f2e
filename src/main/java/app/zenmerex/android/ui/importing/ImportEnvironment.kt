/*
 * Bundles every dependency the import screen calls, as plain and suspend function values. These
 * cover server parsing of screenshots, Logbook connection, browsing and account refresh. This lets
 * the screen run without knowing how these are implemented, and a parsed result leaves only
 * through onParsed.
 */
package app.zenmerex.android.ui.importing

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.sync.ErgZoneImport
import app.zenmerex.android.sync.LogbookBrowse
import app.zenmerex.android.sync.LogbookCallback

/**
 * pb5kSeconds defaults to returning null for every erg, and display defaults to Power, so callers
 * can leave both unset.
 */
class ImportEnvironment(
  val importErgZone: suspend (List<ByteArray>) -> ErgZoneImport,
  val fallbackErg: () -> ErgType,
  val connectLogbook: suspend () -> LogbookCallback.Outcome,
  val refreshAccount: () -> Unit,
  val logbookGroups: suspend () -> LogbookBrowse?,
  val logbookActions: LogbookImportActions,
  val pb5kSeconds: (ErgType) -> Int? = { null },
  val display: app.zenmerex.android.domain.MetricDisplay = app.zenmerex.android.domain.MetricDisplay.Power,
  /** Receives whatever the two doors parsed. */
  val onParsed: (ParsedImport) -> Unit,
)
