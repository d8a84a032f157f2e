package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5ConnectionState
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.ble.StaleLinkWatchdog
import app.zenmerex.android.ui.connect.DeviceRadios

import kotlinx.coroutines.delay

// Once a minute, asks StaleLinkWatchdog whether the PM5 link has gone idle
// and disconnects it if so.
internal suspend fun watchdog(
  radios: DeviceRadios,
  session: SessionModel,
) {
  // Never breaks out; the loop ends only when the calling coroutine is cancelled.
  while (true) {
    // Sleeps before checking, so the first check comes after a full minute.
    delay(60_000L)
    val streaming = radios.connection.state.value is PM5ConnectionState.Streaming
    val active = session.isActive
    val last = radios.connection.lastActivityAtMillis
    val now = System.currentTimeMillis()
    if (StaleLinkWatchdog.shouldDisconnect(streaming, active, last, now)) {
      PM5Log.add("[Watchdog] PM5 idle for >1200s — disconnecting")
      radios.connection.disconnect()
    }
  }
}
