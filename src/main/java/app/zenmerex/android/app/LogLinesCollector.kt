package app.zenmerex.android.app

import app.zenmerex.android.ui.settings.SettingsState

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the PM5 log lines into the model and its published settings state. */
internal class LogLinesCollector(
    private val model: SettingsTabModel,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        // Keep the model field and the published state holding the same lines.
        model.logLines = value
        model._state.value = model._state.value.copy(pm5Log = value)
    }
}
