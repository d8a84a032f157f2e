package app.zenmerex.android.app

import android.content.Context

import app.zenmerex.android.ble.BluetoothPermissions
import app.zenmerex.android.ui.connect.DeviceRadios
import app.zenmerex.android.ui.connect.granted

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// At start, scans for up to 20 s and connects the first PM5 and the first strap
// whose ids were remembered; does nothing without remembered devices or permission.
internal suspend fun reconnectRemembered(
  radios: DeviceRadios,
  context: Context,
) {
  val known = radios.knownIds()
  if (known.isEmpty() || !BluetoothPermissions.granted(context)) return
  radios.connection.startScanning()
  radios.hrm.startScanning()
  try {
    withTimeoutOrNull(20_000L) {
      launch { radios.connection.selectAndConnect(radios.connection.discovered.mapNotNull { l -> l.firstOrNull { it.id in known } }.first()) }
      radios.hrm.selectAndConnect(radios.hrm.discovered.mapNotNull { l -> l.firstOrNull { it.id in known } }.first())
    }
  } finally {
    radios.connection.stopScanning()
    radios.hrm.stopScanning()
  }
}
