package app.zenmerex.android.app

import app.zenmerex.android.sync.SyncCoordinator

import kotlinx.coroutines.flow.FlowCollector

/** Republishes the settings state whenever the sync status changes. */
internal class SyncStatusCollector(
    private val model: SettingsTabModel,
) : FlowCollector<SyncCoordinator.Status> {
    /**
     * The status value is unused; any change just triggers a full republish.
     */
    override suspend fun emit(value: SyncCoordinator.Status) {
        model.publish()
    }
}
