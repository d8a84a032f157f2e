package app.zenmerex.android.app

import app.zenmerex.android.ui.live.LiveSessionState

import kotlinx.coroutines.flow.FlowCollector

// Forwards each live session state's phase and template title to the foreground controller.
internal class ForegroundUpdater(
  private val foreground: SessionForegroundController,
) : FlowCollector<LiveSessionState> {
  override suspend fun emit(value: LiveSessionState) {
    // Runs for every emitted state, including repeats; only phase and title reach the controller.
    foreground.update(
      value.phase,
      value.activeTemplateTitle,
    )
  }
}
