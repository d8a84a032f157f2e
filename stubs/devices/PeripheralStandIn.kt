// Stand-in for the radio side of a Bluetooth LE peripheral (a sensor in range of the phone), for
// Robolectric tests: the part PM5StandIn and HeartRateStrapStandIn share. It is no part of the app.
//
// It sits behind Android's Bluetooth classes as Robolectric 4.18 shadows them, so the app's own
// scanning and GATT code runs unchanged:
//  - advertising: ShadowBluetoothLeScanner.addScanResult registers the advertisement for every
//    scan started later; scans already running get it through their ScanCallback (the shadow
//    offers no hook for that, so the stand-in calls the callbacks of
//    ShadowBluetoothLeScanner.getActiveScans itself, honouring each scan's filters);
//  - connecting: ShadowBluetoothDevice.setGattConnectionInterceptor hands over each BluetoothGatt
//    the app opens with connectGatt; the stand-in offers its services there
//    (addDiscoverableService, allowCharacteristicNotification) and answers the connection with
//    ShadowBluetoothGatt.notifyConnection a moment later, as the stack would;
//  - the shadow answers discoverServices, writeDescriptor and writeCharacteristic with the app's
//    BluetoothGattCallback; the stand-in puts a relay in front of that callback
//    (ShadowBluetoothGatt.setGattCallback) to see the app's writes: a CCCD write subscribes a
//    characteristic, a characteristic write reaches the device;
//  - notifications: the shadow has no way to send one, so the stand-in calls the app's callback
//    (onCharacteristicChanged) itself, on its own radio thread, for subscribed characteristics.
// Everything the device does runs on that one radio thread, as a real stack calls back on its own.
package app.zenmerex.stubs.devices

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

abstract class PeripheralStandIn(
    /** The advertised name. */
    val name: String,
    /** The device's address, which the app keeps as its id. */
    val address: String,
    /** Signal strength of the advertisement. */
    private val rssi: Int,
) {
    @Volatile private var radioThread: Thread? = null

    /** The device's own thread: connection answers, writes and notifications all run here. */
    protected val radio: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "$name radio").apply { isDaemon = true }.also { radioThread = it }
    }

    /** One live GATT link: the app's client, its callback and what it subscribed. */
    private class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) {
        val characteristics = mutableMapOf<UUID, BluetoothGattCharacteristic>()
        val subscribed = mutableSetOf<UUID>()
        @Volatile var up = false
    }

    @Volatile private var link: Link? = null
    private var device: BluetoothDevice? = null
    private var ticker: ScheduledFuture<*>? = null

    /** True while the app holds a GATT connection to the device. */
    val isConnected: Boolean get() = link?.up == true

    /** The services the device offers on a new connection (fresh objects for each link). */
    protected abstract fun services(): List<BluetoothGattService>

    /** 16-bit service ids put in the advertisement, for scans that filter by service. */
    protected open val advertisedServices: List<Int> = emptyList()

    /** How often [tick] runs while the device is on. */
    protected open val tickMillis: Long = 100L

    /** Runs on the radio thread every [tickMillis] while the device is on. */
    protected open fun tick() {}

    /** A link came up (radio thread). */
    protected open fun connected() {}

    /** The link went down (radio thread). */
    protected open fun disconnected() {}

    /** The app wrote [value] to characteristic [uuid] (radio thread). */
    protected open fun written(uuid: UUID, value: ByteArray) {}

    /**
     * Switches the device on: it advertises to scans running now and to later ones, and accepts
     * connections. The phone's Bluetooth must be on ([PhoneBluetoothStandIn.switchOn]).
     */
    fun start(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val scanner = checkNotNull(adapter.bluetoothLeScanner) {
            "the phone's Bluetooth is off — call PhoneBluetoothStandIn.switchOn first"
        }
        val device = adapter.getRemoteDevice(address)
        this.device = device
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos())
        val shadowScanner = shadowOf(scanner)
        shadowScanner.addScanResult(result)
        for (scan in shadowScanner.activeScans) {
            val callback = scan.scanCallback() ?: continue
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
        ticker = radio.scheduleAtFixedRate({ runCatching { tick() } }, tickMillis, tickMillis, TimeUnit.MILLISECONDS)
    }

    /** Switches the device off: a live link drops (as out of range) and the radio thread ends. */
    fun stop() {
        ticker?.cancel(false)
        runCatching { radio.submit { dropLink() }.get(2, TimeUnit.SECONDS) }
        radio.shutdown()
    }

    /** The device goes out of range: the app's link reports a drop (GATT status 8, timeout). */
    fun dropLink() {
        val l = link ?: return
        if (Thread.currentThread() !== radioThread) { radio.execute { dropLink() }; return }
        link = null
        if (l.up) {
            l.up = false
            disconnected()
            l.app.onConnectionStateChange(l.gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    /**
     * Sends a notification on [uuid] if the app subscribed it; false when it did not (or no link
     * is up). Call on the radio thread.
     */
    protected fun notify(uuid: UUID, value: ByteArray): Boolean {
        val l = link ?: return false
        if (!l.up || uuid !in l.subscribed) return false
        val c = l.characteristics[uuid] ?: return false
        @Suppress("DEPRECATION")
        c.value = value
        l.app.onCharacteristicChanged(l.gatt, c, value)
        return true
    }

    /** True when the app subscribed [uuid] on the live link. */
    protected fun isSubscribed(uuid: UUID): Boolean = link?.let { it.up && uuid in it.subscribed } == true

    /** A characteristic with a CCCD, for notifications. */
    protected fun notifying(uuid: UUID): BluetoothGattCharacteristic =
        BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        }

    /** A characteristic the app writes. */
    protected fun writable(uuid: UUID): BluetoothGattCharacteristic =
        BluetoothGattCharacteristic(
            uuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ,
        )

    /** A characteristic the app reads, holding [value]. */
    protected fun readable(uuid: UUID, value: ByteArray): BluetoothGattCharacteristic =
        BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            @Suppress("DEPRECATION")
            setValue(value)
        }

    protected fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic): BluetoothGattService =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            characteristics.forEach { addCharacteristic(it) }
        }

    /** A new client from the app's connectGatt: offer the services, relay its callback, connect. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback ?: return
        val l = Link(gatt, app)
        for (s in services()) {
            shadow.addDiscoverableService(s)
            for (c in s.characteristics) {
                l.characteristics[c.uuid] = c
                if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) shadow.allowCharacteristicNotification(c)
            }
        }
        shadow.setGattCallback(Relay(l))
        // The stack answers a connect after it returned, never inside connectGatt.
        radio.schedule({
            if (shadow.isClosed) return@schedule
            link?.let { old -> if (old !== l) { old.up = false } }
            link = l
            l.up = true
            connected()
            shadow.notifyConnection(address)
        }, CONNECT_MILLIS, TimeUnit.MILLISECONDS)
    }

    /** Sits between the shadow and the app's callback: the device sees what the app writes. */
    private inner class Relay(private val l: Link) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && l.up) {
                l.up = false
                radio.execute { if (link === l) { link = null; disconnected() } }
            }
            l.app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = l.app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            val value = descriptor.value
            val uuid = descriptor.characteristic.uuid
            if (descriptor.uuid == CCCD) {
                if (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) l.subscribed.add(uuid) else l.subscribed.remove(uuid)
            }
            l.app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val value = characteristic.value.copyOf()
            val uuid = characteristic.uuid
            l.app.onCharacteristicWrite(gatt, characteristic, status)
            radio.execute { if (link === l && l.up) written(uuid, value) }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            l.app.onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = l.app.onMtuChanged(gatt, mtu, status)
    }

    /** Flags, the complete local name and the 16-bit service list, as AD structures. */
    private fun advertisement(): ByteArray {
        val out = ArrayList<Byte>()
        fun ad(type: Int, data: List<Byte>) { out.add((data.size + 1).toByte()); out.add(type.toByte()); out.addAll(data) }
        ad(0x01, listOf(0x06.toByte()))
        ad(0x09, name.toByteArray(Charsets.UTF_8).toList())
        if (advertisedServices.isNotEmpty()) {
            ad(0x03, advertisedServices.flatMap { listOf((it and 0xFF).toByte(), (it shr 8 and 0xFF).toByte()) })
        }
        return out.toByteArray()
    }

    companion object {
        /** The Client Characteristic Configuration descriptor. */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** The 16-bit id [short] on the Bluetooth base UUID. */
        fun uuid16(short: Int): UUID = UUID.fromString("%08x-0000-1000-8000-00805f9b34fb".format(short))

        /** The link-supervision timeout a stack reports when a device goes out of range. */
        const val GATT_CONN_TIMEOUT = 8

        /** Time from connectGatt to the connection answer. */
        const val CONNECT_MILLIS = 30L
    }
}
