package app.zenmerex.android.app

import app.zenmerex.android.domain.RunPhase

/**
 * What a running session asks of the OS: every phase but Idle keeps a
 * foreground service up, and its notification text is the workout title when
 * there is a non-blank one.
 */
internal object SessionForeground {
    const val TITLE = "ZenmeRex · rowing"
    fun shouldRun(phase: RunPhase): Boolean = phase != RunPhase.Idle
    /**
     * Null and blank titles both give null, so no notification body text is shown.
     */
    fun text(workoutTitle: String?): String? = workoutTitle?.takeIf { it.isNotBlank() }
}
