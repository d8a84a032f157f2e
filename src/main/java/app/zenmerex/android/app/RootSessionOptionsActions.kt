/*
 * Adapts the live session's options menu to root-level Compose state: each action sets a shared
 * MutableState flag, changes orientation through AppOrientation, or writes to SettingsTabModel.
 * Composables reading those states pick up the change on their next recomposition.
 */
package app.zenmerex.android.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.ui.live.SessionOptionsActions

/**
 * Root-owned options actions: each one updates the root's state; profile
 * changes bump the profile revision.
 */
class RootSessionOptionsActions internal constructor(
    private val showStartSheet: MutableState<Boolean>,
    private val confirmDrop: MutableState<Boolean>,
    private val settings: SettingsTabModel,
    private val profileRevision: MutableIntState,
    private val pairing: MutableState<Boolean>,
    private val context: Context,
    private val showingSession: MutableState<Boolean>,
    private val appearanceChanged: () -> Unit,
    private val showOptions: MutableState<Boolean>,
) : SessionOptionsActions {
    override fun pickTemplate() { showStartSheet.value = true }

    override fun dropTemplate() { confirmDrop.value = true }

    override fun setVoiceEnabled(enabled: Boolean) {
        settings.setVoiceEnabled(enabled)
        // Incremented after the settings write, so anything keyed on the revision sees the new
        // profile value.
        profileRevision.intValue = profileRevision.intValue + 1
    }

    /**
     * Erg and heart-rate connection both raise the same pairing flag; which device was asked for
     * is not passed on.
     */
    override fun connectErg() { pairing.value = true }

    override fun connectHRM() { pairing.value = true }

    /**
     * Takes effect right away on the given context; leaveSession undoes it with reset.
     */
    override fun setLandscape(landscape: Boolean) = AppOrientation.force(context, landscape)

    /** Leaving the session also resets the forced orientation. */
    override fun leaveSession() {
        showingSession.value = false
        AppOrientation.reset(context)
    }

    override fun setMetricDisplay(display: MetricDisplay) {
        settings.setMetricDisplay(display)
        profileRevision.intValue = profileRevision.intValue + 1
    }

    override fun setAppearance(appearance: UserProfile.Appearance) {
        settings.setAppearance(appearance)
        profileRevision.intValue = profileRevision.intValue + 1
        // Called only here, after saving and the revision bump; the other profile setters don't
        // invoke it.
        appearanceChanged()
    }

    override fun setRowingAppearance(appearance: UserProfile.RowingAppearance) {
        settings.setRowingAppearance(appearance)
        profileRevision.intValue = profileRevision.intValue + 1
    }

    /**
     * Only hides the options; the session and the other flags stay as they are.
     */
    override fun dismiss() { showOptions.value = false }
}
