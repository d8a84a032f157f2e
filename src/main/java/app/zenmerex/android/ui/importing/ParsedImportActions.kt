package app.zenmerex.android.ui.importing

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ErgZoneImport
import app.zenmerex.android.sync.HistoryPreview
import app.zenmerex.android.sync.ImportHistoryReport
import java.util.UUID

/**
 * Callbacks for acting on a parsed program: previewing and importing its history,
 * and saving or pushing its template.
 */
class ParsedImportActions(
    val canAsk: Boolean,
    val preview: suspend (String, ErgType?, List<ErgZoneImport.Result>) -> HistoryPreview,
    val saveTemplate: suspend (WorkoutTemplate) -> Unit,
    val pushTemplateNow: suspend (WorkoutTemplate) -> Unit,
    val importHistory: suspend (UUID, List<ErgZoneImport.Result>, List<Int>) -> ImportHistoryReport,
)
