package app.zenmerex.android.ble

import app.zenmerex.android.domain.FitResult
import app.zenmerex.android.domain.WorkoutProgram
import java.time.LocalDateTime

/**
 * The result of preparing a program for the PM5.
 *
 *   Ready      — sendable: the encoded CSAFE load + the program's policy.
 *   Unfit      — the program cannot be expressed.
 *   AppDriven  — deliberately not programmable (a rest); no monitor program, the
 *                app times those segments itself.
 */
sealed interface PM5ProgramLoad {
    data class Ready(val load: PM5ProgramLoader.Load) : PM5ProgramLoad
    data class Unfit(val reason: String) : PM5ProgramLoad
    data class AppDriven(val reason: String) : PM5ProgramLoad

    companion object {
        /** Turns a WorkoutProgram into a sendable load, or says why it can't be sent. */
        fun prepare(program: WorkoutProgram, now: LocalDateTime = LocalDateTime.now()): PM5ProgramLoad {
            // Checked before fitCheck, so a program with such a rest is AppDriven even if it would
            // also be unfit.
            if (program.hasUnprogrammableRest) {
                return AppDriven("a rest can't be expressed in CSAFE — running app-driven")
            }
            when (val fit = program.fitCheck()) {
                is FitResult.Unfit -> return Unfit(fit.reason)
                FitResult.Ok -> {}
            }
            // The caller's now is passed through, so the same program and time give the same
            // frames.
            val frames = CSAFEEncoder.encodeMultiFrame(program, now)
            // An empty encoding is reported as Unfit so Ready always has frames to send.
            if (frames.isEmpty()) {
                return Unfit("the encoder produced no frames for ${program.kind}")
            }
            return Ready(
                PM5ProgramLoader.Load(
                    label = program.kind.toString(),
                    frames = frames,
                    expectedWorkoutType = CSAFEEncoder.expectedWorkoutType(program).raw,
                    postSend = when (program.getPolicy().postSend) {
                        // Exhaustive mapping: a new PostSend policy must get a case here.
                        WorkoutProgram.Policy.PostSend.None -> PM5ProgramLoader.PostSend.NONE
                        WorkoutProgram.Policy.PostSend.PrimeThenCommit -> PM5ProgramLoader.PostSend.PRIME_THEN_COMMIT
                        WorkoutProgram.Policy.PostSend.VerifyOrCommit -> PM5ProgramLoader.PostSend.VERIFY_OR_COMMIT
                    },
                ),
            )
        }
    }
}
