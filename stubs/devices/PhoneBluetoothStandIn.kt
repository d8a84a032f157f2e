// Stand-in for the phone's side of Bluetooth in Robolectric tests: the radio switched on and the
// app granted the Bluetooth permissions, as a user would have done before pairing. It is no part of
// the app; the device stand-ins (PM5StandIn, HeartRateStrapStandIn) need it before they start.
package app.zenmerex.stubs.devices

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import app.zenmerex.android.ble.BluetoothPermissions
import org.robolectric.Shadows.shadowOf

object PhoneBluetoothStandIn {
    /** Grants the permissions the app asks for and switches the Bluetooth adapter on. */
    fun switchOn(app: Application) {
        shadowOf(app).grantPermissions(*BluetoothPermissions.required().toTypedArray())
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
    }
}
