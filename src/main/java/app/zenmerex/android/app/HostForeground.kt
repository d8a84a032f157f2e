package app.zenmerex.android.app

import android.content.Context

// Keeps the session foreground service in step with `session.state`:
// the controller starts or stops the service as the phase changes.
// When collection ends (cancellation or failure) the controller is disposed.
internal suspend fun hostForeground(
  session: SessionModel,
  appContext: Context,
) {
  // The controller gets start and stop callbacks and drives the service only through them.
  val foreground =
    SessionForegroundController(
      { title ->
        SessionForegroundService.start(
          appContext,
          title,
        )
      },
      { SessionForegroundService.stop(appContext) },
    )
  try {
    session.state.collect(ForegroundUpdater(foreground))
  } finally {
    // Runs on cancellation as well as failure, so the controller is disposed however collection
    // ends.
    foreground.dispose()
  }
}
