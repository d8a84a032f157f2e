package app.zenmerex.android.ui.live

import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.persistence.UserProfile

/**
 * Host for the Options sheet's actions. Every action defaults to a no-op, so
 * implementers override only the ones they support.
 */
interface SessionOptionsActions {
    /**
     * Defaults are no-ops, so an unsupported option silently does nothing when tapped.
     */
    fun setVoiceEnabled(enabled: Boolean) { }
    fun connectErg() { }
    fun connectHRM() { }
    fun setLandscape(landscape: Boolean) { }
    fun leaveSession() { }
    fun setMetricDisplay(display: MetricDisplay) { }
    fun setAppearance(appearance: UserProfile.Appearance) { }
    fun setRowingAppearance(appearance: UserProfile.RowingAppearance) { }
    /**
     * The default does nothing, so the sheet only closes when an implementer overrides this.
     */
    fun dismiss() { }
    fun pickTemplate() { }
    fun dropTemplate() { }
}
