package app.zenmerex.android.ui.importing

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ErgZoneImport
import java.util.UUID

/**
 * The write operations the grouped Concept2 import flow performs, bundled.
 */
class LogbookImportActions(
    /** Saves a template into the local store. */
    val saveTemplate: suspend (WorkoutTemplate) -> Unit,
    /** Pushes one workout to the server immediately. */
    val pushTemplateNow: suspend (WorkoutTemplate) -> Unit,
    /** Inserts history entries for the given workout and binds the given logbook ids. */
    val importHistory: suspend (UUID, List<ErgZoneImport.Result>, List<Int>) -> Unit,
    /**
     * The grouped import: dismisses the pulled rows, binds the claims to the workout and
     * sets the group's title override.
     */
    val importLogbookGroup:
        suspend (
            group: String,
            dismiss: List<String>,
            overrideTitle: String?,
            workoutBlocks: List<Block>,
            workoutErgType: String,
            workoutID: UUID?,
        ) -> Unit,
)
