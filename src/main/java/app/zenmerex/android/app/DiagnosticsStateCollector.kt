package app.zenmerex.android.app

import kotlinx.coroutines.flow.FlowCollector

/** Republishes the settings state whenever the diagnostics upload state changes. */
internal class DiagnosticsStateCollector(
    private val model: SettingsTabModel,
) : FlowCollector<DiagnosticsUploader.State> {
    /**
     * The upload state is unused; any change just triggers a full republish.
     */
    override suspend fun emit(value: DiagnosticsUploader.State) {
        model.publish()
    }
}
