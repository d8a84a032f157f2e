package app.zenmerex.android.domain

/**
 * Where the planned workout stands.
 */
enum class RunPhase { Idle, Armed, Rowing, Paused }
