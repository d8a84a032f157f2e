package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.ui.connect.DeviceRadios

// Asks the PM5 connection to switch to the given sample rate.
internal suspend fun applySampleRate(radios: DeviceRadios, rate: PM5SampleRate) {
  // Suspends the caller until the connection's setSampleRate returns.
  radios.connection.setSampleRate(rate)
}
