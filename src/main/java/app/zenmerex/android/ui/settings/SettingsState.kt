/*
 * Holds everything the Settings screen shows as one immutable value and derives its display
 * strings from those fields. The computed properties turn raw fields into labels: benchmark
 * lookups, sync and diagnostics status lines, account naming, the sign-out warning, and a
 * connection guide that is merged with the account's logbook URL. No derived value is cached. Each
 * getter recomputes from the current copy, and the time-based ones read the device's default zone
 * at the moment of access.
 */
package app.zenmerex.android.ui.settings

import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.domain.ConnectionGuide
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.MeProfile
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Everything the Settings tab shows, as one immutable value the composable can draw without
 * side effects.
 */
data class SettingsState(
    val isSignedIn: Boolean = false,
    val loginEnabled: Boolean = true,
    val account: MeProfile? = null,
    val accountLoaded: Boolean = false,
    val connection: ConnectionStatus = ConnectionStatus.SignedOut,
    val pendingCount: Int = 0,
    val lastSyncedAt: Instant? = null,
    val lastError: String? = null,
    val pb5kSeconds: Int? = null,
    val ergType: ErgType = ErgType.Rower,
    val otherBenchmarks: String? = null,
    val benchmarks: Map<String, Int> = emptyMap(),
    val logbookConnected: Boolean = false,
    val isAuthenticating: Boolean = false,
    val metricDisplay: MetricDisplay = MetricDisplay.default,
    val voiceEnabled: Boolean = true,
    val appearance: UserProfile.Appearance = UserProfile.Appearance.System,
    val rowingAppearance: UserProfile.RowingAppearance = UserProfile.RowingAppearance.FollowApp,
    val showOnLeaderboards: Boolean = true,
    val hrConsented: Boolean = false,
    val recordingHRConsent: Boolean = false,
    val hrResyncNote: String? = null,
    val isReviewer: Boolean = false,
    val simulatorRunning: Boolean = false,
    val simulatorAverageWatts: Int = 200,
    val pm5SampleRate: PM5SampleRate = PM5SampleRate.QuarterSecond,
    val lcdRenderLag: Double = 0.2,
    val dropNextSplit: Boolean = false,
    val showsDeveloperTools: Boolean = false,
    val isNonProductionBuild: Boolean = false,
    val environment: AppEnvironment = AppEnvironment.Production,
    val environmentIsSwitchable: Boolean = false,
    val sessionIsRunning: Boolean = false,
    val deletingAccount: Boolean = false,
    val pm5Log: List<String> = emptyList(),
    val logCopied: Boolean = false,
    val errorMessage: String? = null,
    val diagnosticsEnabled: Boolean = false,
    val diagnosticsQueued: Int = 0,
    val diagnosticsSent: Int = 0,
    val diagnosticsLastSentAt: Long? = null,
    val diagnosticsError: String? = null,
    val guide: ConnectionGuide? = null,
    val guideTestBusy: Boolean = false,
    val guideTestError: String? = null,
) {
    /** The current erg uses pb5kSeconds; other ergs use their positive entry in benchmarks. */
    fun benchmarkFor(erg: ErgType): Int? = if (erg == ergType) {
        // For the selected erg, pb5kSeconds is returned as is, even when it is null or zero. Only
        // the other ergs have non-positive values filtered out.
        pb5kSeconds
    } else {
        // Example: a stored entry of 0 for an erg's raw key yields null, the same result as a
        // missing key.
        benchmarks[erg.raw]?.takeIf { it > 0 }
    }

    val connectionGuide: ConnectionGuide
        get() {
            // A blank account URL counts as absent, so it can never fill the guide with an empty
            // link.
            val me = account?.logbookApplicationsUrl?.takeIf { it.isNotBlank() }
            val computed = guide
            // An already computed guide keeps its own URL and only falls back to the account's.
            // Without a guide, a new one is built from logbookConnected and the account URL alone.
            return if (computed != null) computed.copy(logbookApplicationsUrl = computed.logbookApplicationsUrl ?: me)
            else ConnectionGuide(logbookConnected = logbookConnected, logbookApplicationsUrl = me)
        }

    val diagnosticsStatusLine: String
        get() {
            val last = diagnosticsLastSentAt
            return if (last != null) {
                // Only hours and minutes in the device's zone are shown, with no date, so a send
                // from an earlier day still shows just a time.
                val stamp = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(last).atZone(ZoneId.systemDefault()))
                val lines = diagnosticsSent.toString() + " " + if (diagnosticsSent == 1) "line" else "lines"
                // Example: 1 sent and 0 queued gives "1 line sent, last at 09:05." With 3 queued,
                // the sent count loses its noun: "1 sent, last at 09:05 · 3 waiting."
                if (diagnosticsQueued == 0) {
                    "$lines sent, last at $stamp."
                } else {
                    "$diagnosticsSent sent, last at $stamp \u00b7 $diagnosticsQueued waiting."
                }
            } else {
                // Without a recorded send time, only the queue is described, even if
                // diagnosticsSent is nonzero.
                val queued = diagnosticsQueued.toString() + " " + if (diagnosticsQueued == 1) "line" else "lines"
                if (diagnosticsQueued == 0) "Nothing to send yet." else "$queued waiting."
            }
        }

    // Consent counts as known once an account profile is loaded, or when consent is already
    // recorded locally.
    val hrConsentIsKnown: Boolean get() = account != null || hrConsented

    val concept2Name: String get() = account?.username ?: "Your name"

    // Falls back from the account's shown name to the signed-in connection's username. After that
    // it uses the account username, or the placeholder when no account is loaded.
    val shownAccountName: String
        get() = account?.shownName
            ?: (connection as? ConnectionStatus.SignedIn)?.username
            ?: concept2Name

    val benchmarkDetail: String
        get() {
            // The middle dot separates the label parts, and the other benchmarks text is appended
            // only when present.
            val base = "Used for relative efforts \u00b7 " + ergType.label
            val others = otherBenchmarks
            return if (others != null) "$base \u00b7 also $others" else base
        }

    val syncStatusLine: String
        get() {
            val count = if (pendingCount == 0) {
                "Nothing waiting"
            } else {
                // Example: 2 pending gives "2 sessions waiting", which is then joined to the
                // last-synced label.
                pendingCount.toString() + " session" + (if (pendingCount == 1) "" else "s") + " waiting"
            }
            return count + " \u00b7 " + lastSyncedLabel
        }

    // The zone id is read on every access, so the label follows a zone change without the state
    // being rebuilt.
    val lastSyncedLabel: String
        get() = lastSyncedLabel(
            lastSyncedAt,
            ZoneId.systemDefault().id,
        )

    /** Warning shown before signing out, naming any sessions still waiting to upload. */
    val signOutWarning: String
        get() {
            val base = "Your workouts and history leave this phone. Sign back in and everything on the server comes with you."
            val waiting = pendingCount
            return if (waiting > 0) {
                val plural = if (waiting == 1) "" else "s"
                // Example: 1 pending gives "1 session is still waiting to upload…" placed ahead of
                // the base text. With none pending, only the base text is returned.
                val verb = if (waiting == 1) "is" else "are"
                "$waiting session$plural $verb still waiting to upload and will go with them. $base"
            } else {
                base
            }
        }
}
