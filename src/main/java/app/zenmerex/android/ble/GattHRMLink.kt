/*
 * Scans for BLE peripherals advertising the Heart Rate service, opens a GATT connection to a
 * chosen one, subscribes to heart-rate measurement notifications and forwards each notification's
 * bytes to the HRMConnection. Scan results fill the devices map, which connect reads to open a
 * GATT stored in gatts. The GATT callback then discovers services, writes the notification
 * descriptor and reports streaming. Discovery and descriptor writes run through one shared
 * GattQueue that the matching callbacks complete. Both maps are guarded by the instance lock, and
 * currentId drops callbacks from any GATT that is no longer the stored one for its address.
 */
package app.zenmerex.android.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Android BLE implementation of [HRMLink]. Any peripheral advertising
 * the Heart Rate service is offered to the connection, keyed by its
 * address.
 */
class GattHRMLink(
    private val context: Context,
    private val scope: CoroutineScope,
    private val conn: HRMConnection,
) : HRMLink {

    /**
     * Shared by every address, so a disconnect of any GATT cancels whatever operation is pending
     * in it.
     */
    private val queue = GattQueue()
    /**
     * Filled only by scan results; connect ignores any address not seen here.
     */
    private val devices = mutableMapOf<String, BluetoothDevice>()
    /**
     * Holds at most one GATT per address, and currentId compares entries by identity.
     */
    private val gatts = mutableMapOf<String, BluetoothGatt>()

    private fun adapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            // Takes the same instance lock that the @Synchronized connect and currentId hold.
            synchronized(this@GattHRMLink) { devices[device.address] = device }
            conn.noteDiscovered(
                id = device.address,
                name = device.name ?: result.scanRecord?.deviceName,
                rssi = result.rssi,
            )
        }
    }

    @SuppressLint("MissingPermission")
    override fun scan() {
        // With no adapter or Bluetooth switched off, the scan silently does nothing and conn is
        // not told.
        val adapter = adapter() ?: return
        if (!adapter.isEnabled) return
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(HRMConnection.HR_SERVICE)).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // Any exception from startScan is swallowed, so a failed start looks the same as an empty
        // scan.
        runCatching {
            adapter.bluetoothLeScanner?.startScan(listOf(filter), settings, scanCallback)
        }
    }

    @SuppressLint("MissingPermission")
    override fun stopScan() {
        runCatching { adapter()?.bluetoothLeScanner?.stopScan(scanCallback) }
    }

    @Synchronized
    @SuppressLint("MissingPermission")
    override fun connect(id: String, again: Boolean) {
        val device = devices[id] ?: return
        // The old GATT leaves the map before closing, so its late callbacks resolve to null in
        // currentId; no disconnect is reported to conn for it.
        gatts.remove(id)?.let { runCatching { it.close() } }
        // Passes again as connectGatt's autoConnect flag; a null result leaves no entry for the
        // address.
        val g = device.connectGatt(context, again, gattCallback, BluetoothDevice.TRANSPORT_LE)
            ?: return
        gatts[id] = g
    }

    @SuppressLint("MissingPermission")
    override fun cancel(id: String) {
        // Removing under the lock first means the later STATE_DISCONNECTED callback for g finds no
        // current id and only closes it, so conn hears of this disconnect once, here, with status
        // 0.
        val g = synchronized(this) { gatts.remove(id) } ?: return
        queue.cancelPending()
        runCatching { g.disconnect() }
        runCatching { g.close() }
        conn.peripheralDidDisconnect(id, g.device?.name, status = 0)
    }

    private val gattCallback = object : BluetoothGattCallback() {

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            val id = currentId(g)
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    if (id == null) return
                    // Discovery is wrapped in queue.run so that onServicesDiscovered's complete
                    // call finishes it.
                    scope.launch { queue.run { g.discoverServices() } }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A GATT that was cancelled or replaced is closed without notifying conn.
                    if (id == null) {
                        runCatching { g.close() }
                        return
                    }
                    // Removed only while it is still this address's GATT; one a later connect
                    // stored meanwhile stays.
                    val removed = synchronized(this@GattHRMLink) { gatts.remove(id, g) }
                    if (!removed) {
                        runCatching { g.close() }
                        return
                    }
                    queue.cancelPending()
                    runCatching { g.close() }
                    conn.peripheralDidDisconnect(id, g.device?.name, status)
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Completes the queued discovery before any id check, so a stale GATT still releases
            // the queue.
            queue.complete(if (status == BluetoothGatt.GATT_SUCCESS) GattQueue.Outcome.SUCCESS else GattQueue.Outcome.FAILED)
            val id = currentId(g) ?: return
            val service = g.getService(HRMConnection.HR_SERVICE) ?: return
            val char = service.getCharacteristic(HRMConnection.HR_MEASUREMENT) ?: return
            // Subscribe to heart-rate notifications, then report that the
            // peripheral has begun streaming.
            scope.launch {
                val ok = try {
                    g.setCharacteristicNotification(char, true)
                } catch (e: Exception) {
                    PM5Log.add("[HRM] setCharacteristicNotification threw ${e.javaClass.simpleName}: ${e.message}")
                    false
                }
                // If enabling local notification fails or throws, no descriptor is written and
                // streaming is not reported.
                if (!ok) return@launch
                val cccd = char.getDescriptor(PM5Connection.CCCD_UUID) ?: return@launch
                queue.run {
                    // From API 33 writeDescriptor returns a status code where 0 means success;
                    // older releases set the value on the descriptor and return a Boolean.
                    if (Build.VERSION.SDK_INT >= 33) {
                        g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == 0
                    } else {
                        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        @Suppress("DEPRECATION") g.writeDescriptor(cccd)
                    }
                }
                // Reached once queue.run returns; its outcome is not checked here.
                conn.peripheralBeganStreaming(id)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Releases the queued CCCD write started in onServicesDiscovered.
            queue.complete(if (status == BluetoothGatt.GATT_SUCCESS) GattQueue.Outcome.SUCCESS else GattQueue.Outcome.FAILED)
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
        ) = deliver(g, c.uuid, value)

        // Both overloads feed deliver; a null value on older releases is dropped.
        @Deprecated("Pre-33 overload; kept because minSdk is 26.")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            deliver(g, c.uuid, c.value ?: return)
        }

        private fun deliver(g: BluetoothGatt, uuid: UUID, value: ByteArray) {
            // Only Heart Rate Measurement notifications reach conn, and only from the current GATT
            // for the address.
            if (uuid != HRMConnection.HR_MEASUREMENT) return
            val id = currentId(g) ?: return
            conn.received(value, id)
        }
    }

    /**
     * Resolve the id for a GATT callback device. Null if the GATT is
     * unknown OR it has been replaced: a late disconnect for a
     * peripheral whose GATT was cancelled and reconnected under the
     * same address must be ignored, or it would tear down the new
     * connection.
     */
    @Synchronized
    @SuppressLint("MissingPermission")
    private fun currentId(g: BluetoothGatt): String? {
        val address = g.device?.address ?: return null
        // Identity comparison, so a GATT that a later connect replaced under the same address
        // yields null.
        return if (gatts[address] === g) address else null
    }
}
