package app.zenmerex.android.app

import app.zenmerex.android.domain.IntervalKind

/** The lower-case name of a phase, as written to the log. */
private val IntervalKind.logName: String get() = name.lowercase()
