package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.JoinRequest
import java.util.UUID

/** Mark the request decided, then run [onChanged]. */
private suspend fun markDecided(
    request: JoinRequest,
    decided: MutableState<Set<UUID>>,
    onChanged: suspend () -> Unit,
) {
    // Set addition makes repeat marks harmless, since an already decided id stays once.
    writeDecided(decided, readDecided(decided) + request.id)
    onChanged()
}
