package app.zenmerex.android.ui.importing

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ErgZoneImport
import java.util.UUID

/**
 * A parsed ErgZone program together with its review notes and results.
 */
data class ParsedImport(
    val template: WorkoutTemplate,
    val notes: List<String>,
    val unreadableTargets: Int,
    val results: List<ErgZoneImport.Result>,
    val id: UUID = UUID.randomUUID(),
)
