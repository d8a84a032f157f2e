package app.zenmerex.android.ui.settings

import app.zenmerex.android.domain.SessionTime
import java.time.Instant

/** Status note after asking to re-send heart rate for [n] sessions. */
fun hrResyncNote(n: Int): String = if (n > 0) "Re-sending heart rate for $n session${if (n == 1) "" else "s"} — give sync a moment, then reopen the comparison." else "No heart-rate sessions on this phone to re-send."

/** Last-sync label: date and time in [zone], or a not-yet note. */
fun lastSyncedLabel(at: Instant?, zone: String): String =
    if (at == null) "not synced yet" else "synced ${SessionTime.date(at, zone)} ${SessionTime.time(at, zone)}"
