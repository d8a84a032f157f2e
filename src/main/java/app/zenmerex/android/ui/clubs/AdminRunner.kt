package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.sync.droppedNames
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a mutating series-admin op and reports outcome. A [SyncError] from
 * the first attempt that names dropped items surfaces as [drops]; confirming
 * re-runs [op] with drops allowed, and any failure of that retry becomes
 * [error] rather than prompting again. Any other failure becomes [error]'s
 * presentable message. [busy] is true while an op runs.
 */
@Stable
class AdminRunner(private val scope: CoroutineScope) {

    /** The dropped-items prompt: what would be removed, and the retry. */
    class PendingDrops(
        val names: List<String>,
        val retry: suspend () -> Unit,
        val then: suspend () -> Unit,
    )

    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var drops by mutableStateOf<PendingDrops?>(null)

    fun run(op: suspend (allowDrops: Boolean) -> Unit, then: suspend () -> Unit = {}) {
        busy = true
        scope.launch {
            try {
                op(false)
                // then runs only after op succeeds; any failure skips it.
                then()
            } catch (e: SyncError) {
                val names = e.droppedNames
                if (names != null) {
                    // The retry re-runs the same op with drops allowed and carries then, so then
                    // runs only once the user confirms.
                    drops = PendingDrops(names, retry = { op(true) }, then = then)
                } else {
                    error = message(e)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope is not shown as an error; this catch must stay
                // before the Throwable one.
                throw e
            } catch (e: Throwable) {
                error = message(e)
            } finally {
                // Also cleared when the drops prompt is raised, so busy is false while the prompt
                // waits for confirmation.
                busy = false
            }
        }
    }

    /** The prompt's confirm: re-run with drops allowed. */
    fun confirmDrops() {
        val pending = drops ?: return
        // Cleared first so a second confirm returns at the check above and starts no duplicate
        // retry.
        drops = null
        busy = true
        scope.launch {
            try {
                pending.retry()
                pending.then()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error = message(e)
            } finally {
                busy = false
            }
        }
    }

    companion object {
        /** The server's own sentence when it sent one, else a gentle default. */
        fun message(error: Throwable): String =
            (error as? SyncError)?.serverDetail ?: "Please try again."
    }
}
