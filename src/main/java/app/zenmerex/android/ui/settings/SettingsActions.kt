/*
 * Callbacks the settings screens invoke, grouped by area: diagnostics, account, Logbook, sync,
 * consent, display, simulator, environment, PM5 log, guide, developer screens and errors. Every
 * method has an empty body, so an implementer overrides only what it handles and any other call
 * silently does nothing. The interface holds no state and imposes no call order; any sequencing
 * lives in the implementer.
 */
package app.zenmerex.android.ui.settings

import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.ConnectionGuidePatch

/** Settings actions — every method default-empty, so implementers fill in only what they use. */
interface SettingsActions {
    fun setDiagnosticsEnabled(enabled: Boolean) {}
    fun sendDiagnosticsNow() {}

    fun signIn() {}
    fun signOut() {}
    fun setDisplayName(name: String) {}
    /**
     * The seconds value is nullable and paired with one erg type, so a single call targets one
     * erg's benchmark and may pass no value.
     */
    fun setBenchmark(seconds: Int?, erg: ErgType) {}
    fun setCurrentErgType(erg: ErgType) {}
    fun pushBenchmarks() {}

    fun connectLogbook() {}
    fun disconnectLogbook() {}
    fun openDashboard() {}

    fun syncNow() {}

    fun openLegal(path: String) {}

    fun setOnLeaderboards(on: Boolean) {}
    fun grantHRConsent() {}
    fun withdrawHRConsent() {}
    fun resyncHeartRate() {}

    fun setMetricDisplay(display: MetricDisplay) {}
    fun setVoiceEnabled(on: Boolean) {}

    fun setAppearance(appearance: UserProfile.Appearance) {}
    fun setRowingAppearance(appearance: UserProfile.RowingAppearance) {}

    fun deleteAccount(confirmEmail: String) {}

    /**
     * Nothing here makes startSimulator precede the tuning setters or stopSimulator; calling them
     * in any order compiles and, by default, does nothing.
     */
    fun startSimulator() {}
    fun setSimulatorAverageWatts(watts: Int) {}
    fun setPm5SampleRate(rate: PM5SampleRate) {}
    /**
     * A Double, so fractional-second lag values can be passed.
     */
    fun setLcdRenderLag(seconds: Double) {}
    fun stopSimulator() {}
    fun dropNextSplit() {}

    fun switchEnvironment(env: AppEnvironment) {}

    fun copyPM5Log() {}
    fun clearPM5Log() {}

    fun replayCarousel() {}
    fun openConnectionGuide() {}
    fun openLogbookApplications() {}
    fun answerGuide(patch: ConnectionGuidePatch) {}
    fun guideTest(remove: Boolean) {}

    fun openPM5TestWalk() {}
    fun openPM5Experiments() {}
    fun openComponentGallery() {}

    fun clearError() {}
}
