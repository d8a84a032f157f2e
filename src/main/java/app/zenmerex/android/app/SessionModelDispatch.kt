package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.ble.PM5ProgramLoader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Sends [load] to the PM5 once [previous] has finished, with the sample rate lowered while the
 * program is sent.
 *
 * Only the job of the current [generation] clears the programming flag and restores the fast
 * sample rate; a job from an older generation leaves both to the newer one. A failed or refused
 * program is reported, and an active session has its origin reset afterwards.
 */
internal suspend fun SessionModel.dispatchProgram(
    previous: Job?,
    loader: PM5ProgramLoader,
    load: PM5ProgramLoader.Load,
    generation: Int,
    pm5Sync: Boolean,
) {
    // Waits so that programs are sent to the PM5 one after another, never at the same time.
    previous?.join()
    setProgramming(true)
    val result = try {
        setFastSampleRate(false)
        loader.load(load)
    } catch (error: CancellationException) {
        if (generation == programGeneration) {
            setProgramming(false)
            // The job is already cancelled, so the restore must not be.
            withContext(NonCancellable) { setFastSampleRate(true) }
        }
        // Rethrown rather than turned into a Failed result, so a cancelled program is never
        // reported as a failure.
        throw error
    } catch (throwable: Throwable) {
        // Any other error becomes a Failed result and is reported like a refusal below.
        PM5ProgramLoader.Result.Failed(throwable)
    }
    // A newer generation has started. Its job now owns programJob, the flag and the sample rate.
    if (generation != programGeneration) return
    programJob = null
    setProgramming(false)
    setFastSampleRate(true)
    PM5Log.add("[SessionModel] program: $result")
    val failure = when (result) {
        is PM5ProgramLoader.Result.Failed -> result.error.message ?: "the program could not be sent"
        is PM5ProgramLoader.Result.Refused -> result.reason
        else -> null
    }
    failure?.let { raiseFitFailure(it) }
    if (!runner.isSessionActive) return
    if (!pm5Sync && laps.freeOrigin != null) {
        freeErgAverageCoversMore = false
        laps.rebaseFreeOrigin(sessionErgSeconds(), sessionMetres())
        freeSplitCoverage = 0.0 to 0.0
    }
    engine.resetOriginToZero()
    if (pm5Sync) engine.setPM5Sync(true)
}
