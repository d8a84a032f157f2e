/*
 * Holds one immutable snapshot whose defaults describe a fresh sheet: zero elapsed time, a
 * disconnected erg with an empty label, an idle heart-rate monitor, voice on and no template;
 * being a data class, it can be updated field by field with copy.
 */
package app.zenmerex.android.ui.live

import app.zenmerex.android.ble.HRMState
import app.zenmerex.android.ble.PM5ConnectionState
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.persistence.UserProfile

/**
 * Everything the session-options sheet shows in one snapshot.
 */
data class SessionOptionsState(
    val title: String? = null,
    val positionLine: String = LiveFormat.hms(0.0) + " elapsed",
    val strip: LiveSessionState? = null,
    val erg: DeviceLine = ergLine(PM5ConnectionState.Disconnected(null), false, ""),
    val hr: DeviceLine = hrLine(HRMState.Idle),
    val voiceEnabled: Boolean = true,
    val metricDisplay: MetricDisplay = MetricDisplay.default,
    val isLandscape: Boolean = false,
    val appearance: UserProfile.Appearance = UserProfile.Appearance.System,
    val rowingAppearance: UserProfile.RowingAppearance = UserProfile.RowingAppearance.FollowApp,
) {
    /**
     * Computed on every read from title alone, so any non-null title, even an empty string, counts
     * as having a template.
     */
    val hasTemplate: Boolean get() = title != null
}
