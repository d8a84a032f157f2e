package app.zenmerex.android.ble

import android.Manifest
import android.os.Build

/**
 * required() defaults to the running device's API level; an explicit sdkInt selects the list for
 * any other level.
 */
object BluetoothPermissions {
    val modern = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    val legacy = listOf(Manifest.permission.ACCESS_FINE_LOCATION)

    // API 31 and above use the dedicated Bluetooth permissions instead of location
    fun required(sdkInt: Int = Build.VERSION.SDK_INT): List<String> = if (sdkInt >= 31) modern else legacy
}
