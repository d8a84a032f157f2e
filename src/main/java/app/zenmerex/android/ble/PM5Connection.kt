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
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * One Bluetooth link to a single PM5: scanning, connecting, GATT subscription, sample-rate writes,
 * the control-channel write half, and the one-shot heal of a link the phone's stack refused.
 *
 * All GATT requests go through one [GattQueue], so a request and the callback that completes it
 * line up in order. [log] defaults to PM5Log.
 */
class PM5Connection(
    private val context: Context,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = { PM5Log.add(it) },
) {
    private val _state = MutableStateFlow<PM5ConnectionState>(PM5ConnectionState.Disconnected(null))
    val state: StateFlow<PM5ConnectionState> = _state.asStateFlow()

    private val _discovered = MutableStateFlow<List<DiscoveredPM5>>(emptyList())
    val discovered: StateFlow<List<DiscoveredPM5>> = _discovered.asStateFlow()

    /** The serial queue every GATT request goes through. */
    private val queue = GattQueue()

    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var connectedId: String? = null
    @Volatile private var linkUp = false

    @Volatile private var stackRefused = false

    /** One-shot guard for the refused-link heal (release, wait HEAL_DELAY_MILLIS, then a fresh
     *  connect to the same erg). Reset by a fresh connect and by a link whose control notify
     *  subscribe succeeds. */
    @Volatile private var healedOnce = false

    /** The pending refused-link heal, if one is waiting to reconnect. */
    @Volatile private var healJob: Job? = null

    /** Wall clock of the most recent notification on the live link (any characteristic, the
     *  control channel included). Null after teardown. */
    @Volatile var lastActivityAtMillis: Long? = null
        private set

    var onRowingNotification: ((UUID, ByteArray) -> Unit)? = null
    var onControlNotification: ((ByteArray) -> Unit)? = null
    /** Hands over the control write half once both control characteristics are found. */
    var onControlReady: ((PM5ControlTransport) -> Unit)? = null
    /** Fired once the rowing streams are subscribed and the sample-rate characteristic is known. */
    var onReadyForSubscription: (() -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null

    private var sampleRateCharacteristic: BluetoothGattCharacteristic? = null

    /** The erg id (address) of the live link, or null when disconnected. */
    val connectedDeviceId: String? get() = connectedId

    /** The live GATT client — exposed for tests. */
    internal val gattForTesting: BluetoothGatt? get() = gatt

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    // ── Scanning ────────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    fun startScanning() {
        val scannerAdapter = adapter
        if (scannerAdapter == null) {
            _state.value = PM5ConnectionState.Unauthorized
            return
        }
        if (!scannerAdapter.isEnabled) {
            _state.value = PM5ConnectionState.PoweredOff
            return
        }
        // State is left as is while a link is live or connecting; scanning does not start.
        if (gatt != null) return    // a link is live or connecting
        _state.value = PM5ConnectionState.Scanning
        _discovered.value = emptyList()
        // Cleared with each scan, so only ergs seen in the latest scan can be selected.
        seen.clear()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // A throwing startScan, such as on a missing scan permission, is reported as Unauthorized.
        runCatching { scannerAdapter.bluetoothLeScanner?.startScan(null, settings, scanCallback) }
            .onFailure { _state.value = PM5ConnectionState.Unauthorized }
    }

    /** The Bluetooth radio was switched on or off. */
    @SuppressLint("MissingPermission")
    fun radioStateChanged(on: Boolean) {
        if (!on) {
            runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
            if (gatt == null) {
                // With a link present, the link's own disconnect callback sets the state instead.
                _state.value = PM5ConnectionState.PoweredOff
            }
        } else if (_state.value is PM5ConnectionState.PoweredOff) {
            _state.value = PM5ConnectionState.Disconnected(null)
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScanning() {
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        // Only a Scanning state reverts; a connecting or connected state is kept.
        if (_state.value is PM5ConnectionState.Scanning) {
            _state.value = PM5ConnectionState.Disconnected(null)
        }
    }

    // Not cleared on disconnect, so an erg from the last scan can be reconnected without a new
    // scan.
    private val seen = mutableMapOf<String, BluetoothDevice>()

    @SuppressLint("MissingPermission")
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            noteDiscovered(device, device.name ?: result.scanRecord?.deviceName, result.rssi)
        }

        override fun onScanFailed(errorCode: Int) {
            log("[PM5Connection] scan failed, code $errorCode")
            _state.value = PM5ConnectionState.Disconnected("scan failed ($errorCode)")
        }
    }

    /**
     * Record a seen PM5 — the scan callback's tail, factored out so discovery can be unit-checked
     * without building a ScanResult.
     */
    internal fun noteDiscovered(device: BluetoothDevice, name: String?, rssi: Int) {
        // A missing name is treated as an empty one, so unnamed devices never reach the list.
        val advertised = name ?: ""
        if (!isPM5Name(advertised)) return
        seen[device.address] = device
        _discovered.value = mergeDiscovered(
            _discovered.value,
            DiscoveredPM5(device.address, advertised, rssi, System.currentTimeMillis()),
        )
    }

    // ── Connect / switch / disconnect ───────────────────────────────────

    @SuppressLint("MissingPermission")
    fun selectAndConnect(device: DiscoveredPM5) {
        // Reselecting the live or connecting erg is a no-op and keeps the heal guard as it is.
        if (gatt != null && connectedId == device.id) return    // already connecting/connected there
        // A fresh attempt re-arms the one-shot heal.
        healedOnce = false
        stopScanning()
        // Scanning is already stopped and the heal guard re-armed even when the erg was never seen
        // in the last scan.
        val target = seen[device.id] ?: return
        // One link at a time: a switch first releases whatever link exists. tearDown forces gatt
        // null, so the old link's eventual STATE_DISCONNECTED lands as a stale no-op.
        gatt?.let {
            log("[PM5Connection] switching ergs — releasing '${it.device?.name ?: "?"}'")
            release(it)
        }
        connectedId = device.id
        linkUp = false
        _state.value = PM5ConnectionState.Connecting(device.name)
        gatt = target.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /** Forget the selected erg — the disconnect is the forget. */
    fun forgetSelection() {
        disconnect()
    }

    // Bypasses every guard; the next scan or GATT event replaces it.
    fun overrideState(state: PM5ConnectionState) {
        _state.value = state
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        healJob?.cancel()
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        val g = gatt
        if (g == null) {
            connectedId = null
            _state.value = PM5ConnectionState.Disconnected(null)
            return
        }
        // linkUp false means STATE_CONNECTED never arrived for this client.
        if (!linkUp) {
            // A connect that never landed has no link to disconnect: release it so the client
            // is closed.
            log("[PM5Connection] cancelling a connect that never landed")
            release(g)
        } else {
            // State stays as it is until the disconnect callback tears the link down.
            runCatching { g.disconnect() }   // the teardown rides onConnectionStateChange(STATE_DISCONNECTED)
        }
    }

    /**
     * Drop whatever is live and close the client ([BluetoothGatt.close]). Synchronous tear-down
     * first (a late STATE_DISCONNECTED becomes a stale no-op), then the stack calls.
     */
    @SuppressLint("MissingPermission")
    private fun release(g: BluetoothGatt) {
        // tearDown runs before the stack calls so gatt is already null when the disconnect
        // callback arrives; that callback then fails the identity check and is only closed.
        tearDown(null)
        runCatching { g.disconnect() }
        runCatching { g.close() }
    }

    /** Cancel pending GATT work, clear the link's state, and report the drop — no auto-reconnect. */
    private fun tearDown(reason: String?) {
        queue.cancelPending()
        gatt = null
        connectedId = null
        linkUp = false
        sampleRateCharacteristic = null
        lastActivityAtMillis = null
        _state.value = PM5ConnectionState.Disconnected(reason)
        onDisconnected?.invoke()
    }

    // ── GATT callbacks ──────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Stale-event guard: release() forces gatt null, so a released link's callbacks fail
            // this check. A disconnect from such a link is only closed, never torn down.
            if (g != gatt) {
                log("[PM5Connection] ignoring a state change from a released link ($newState, status $status)")
                if (newState == BluetoothProfile.STATE_DISCONNECTED) runCatching { g.close() }
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    linkUp = true
                    // Both sets are per link, so a new link logs first frames and grants retries
                    // afresh.
                    notifyRetries.clear()       // a fresh link owes its own chance
                    firstNotificationSeen.clear()
                    // StateFlow conflates, so a collector may see only Discovering and never this
                    // Connected value.
                    _state.value = PM5ConnectionState.Connected(g.device?.name ?: "PM5")
                    // Service discovery queues behind whatever is already in flight.
                    _state.value = PM5ConnectionState.Discovering
                    log("[PM5Connection] connected to '${g.device?.name ?: "?"}'; requesting services")
                    // The request runs inside the queue; onServicesDiscovered completes it.
                    scope.launch { queue.run { g.discoverServices() } }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Status 0 gives a null reason, so a clean disconnect reports no error text.
                    val reason = if (status == BluetoothGatt.GATT_SUCCESS) "clean (status 0 — local/expected/PM5 off)" else "GATT status $status"
                    log("[PM5Connection] didDisconnect '${g.device?.name ?: "?"}' — $reason")
                    // The client is closed before tearDown clears gatt.
                    runCatching { g.close() }
                    tearDown(if (status != BluetoothGatt.GATT_SUCCESS) reason else null)
                }
            }
            // Other states match no branch; the eventual STATE_DISCONNECTED owns the tear-down.
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (g != gatt) return
            // The queue entry completes before the status check, so a failed discovery still frees
            // the queue for later requests.
            queue.complete(if (status == BluetoothGatt.GATT_SUCCESS) GattQueue.Outcome.SUCCESS else GattQueue.Outcome.FAILED)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log("[PM5Connection] didDiscoverServices failed, status $status")
                release(g)
                _state.value = PM5ConnectionState.Disconnected("GATT status $status")
                return
            }
            for (s in g.services) log("[PM5Connection]   service: ${s.uuid}")
            scope.launch { subscribeEverything(g) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (g != gatt) return
            queue.complete(if (status == BluetoothGatt.GATT_SUCCESS) GattQueue.Outcome.SUCCESS else GattQueue.Outcome.FAILED)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (g != gatt) return
            if (status != BluetoothGatt.GATT_SUCCESS) log("[PM5Connection] write to ${c.uuid} FAILED, status $status")
            queue.complete(if (status == BluetoothGatt.GATT_SUCCESS) GattQueue.Outcome.SUCCESS else GattQueue.Outcome.FAILED)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (g != gatt) return
            queue.complete(if (status == BluetoothGatt.GATT_SUCCESS) GattQueue.Outcome.SUCCESS else GattQueue.Outcome.FAILED)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (g != gatt) return    // a released link's buffered notifications must not poison the new one
            routeNotification(c.uuid, value)
        }

        @Deprecated("Pre-33 overload; kept because minSdk is 26.")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            if (g != gatt) return
            // A notification with no value is dropped.
            routeNotification(c.uuid, c.value ?: return)
        }
    }

    /** Streams that have already shown their first frame on the current link. */
    private val firstNotificationSeen = mutableSetOf<UUID>()

    /** Streams that got ONE subscribe retry on this link (once each, so a dead stream cannot
     *  loop forever). */
    private val notifyRetries = mutableSetOf<UUID>()

    /** Stamp the activity clock, then route control frames and forward rowing frames. */
    private fun routeNotification(uuid: UUID, value: ByteArray) {
        // Stamped before routing, so the clock covers frames whose handler throws.
        lastActivityAtMillis = System.currentTimeMillis()
        // One log line per stream per link, on its first frame.
        if (firstNotificationSeen.add(uuid)) {
            log("[PM5Connection] first frame on $uuid (${value.size} B)")
        }
        // controlTransmit carries the erg's answers; writes go to controlReceive.
        if (uuid == PM5UUIDs.controlTransmit) onControlNotification?.invoke(value)
        else onRowingNotification?.invoke(uuid, value)
    }

    /**
     * Enable notifications on [c] and write its CCCD through the queue; true only if the
     * descriptor write succeeded. A registration that throws marks [stackRefused].
     */
    private suspend fun setNotify(g: BluetoothGatt, c: BluetoothGattCharacteristic): Boolean {
        // Only a thrown exception marks stackRefused; a plain false return or a failed descriptor
        // write fails this stream without triggering the heal.
        val stackOk = try {
            g.setCharacteristicNotification(c, true)
        } catch (e: Exception) {
            log("[PM5Connection] setCharacteristicNotification(${c.uuid}) threw ${e.javaClass.simpleName}: ${e.message}")
            stackRefused = true
            false
        }
        if (!stackOk) return false
        // Without a CCCD nothing is queued and the stream counts as failed.
        val cccd = c.getDescriptor(CCCD_UUID) ?: return false
        // The lambda's Boolean is whether the stack accepted the write request.
        val result = queue.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                    BluetoothStatusCodes.SUCCESS
            } else {
                // Before API 33 the value is set on the descriptor object and then written.
                @Suppress("DEPRECATION")
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                g.writeDescriptor(cccd)
            }
        }
        return result == GattQueue.Outcome.SUCCESS
    }

    /**
     * Subscribe the control channel first, then the rowing streams in priority order; then grab
     * the sample-rate characteristic and hand over the control write half.
     */
    internal suspend fun subscribeEverything(g: BluetoothGatt) {
        // Reset per subscription pass, so only a refusal on this link can trigger the heal.
        stackRefused = false
        val cs = g.getService(PM5UUIDs.controlService)
        val controlReceive = cs?.getCharacteristic(PM5UUIDs.controlReceive)
        val controlTransmit = cs?.getCharacteristic(PM5UUIDs.controlTransmit)
        var controlNotifyOk = false
        if (cs == null) {
            log("[PM5Connection] no control service — the programmer stays detached")
        } else if (controlReceive == null || controlTransmit == null) {
            log("[PM5Connection] control service missing characteristics — skipping onControlReady")
        } else {
            controlNotifyOk = setNotify(g, controlTransmit)
            // The control channel always gets its one retry; it is not tracked in notifyRetries.
            if (!controlNotifyOk) controlNotifyOk = setNotify(g, controlTransmit)   // ONE retry
            if (!controlNotifyOk) {
                log("[PM5Connection] control notify subscribe for ${controlTransmit.uuid} FAILED — the erg's answers will not arrive")
                // Checked before healing, so a pass still running for a released link never heals
                // or touches the newer one.
                if (g != gatt) return    // stale-event guard: never poison a newer link
                // A stack refusal gets the one-shot heal instead of a half-working link.
                if (stackRefused) { healRefusedLink(g, "the control channel"); return }
            }
        }
        if (g != gatt) return
        val rowingService = g.getService(PM5UUIDs.rowingService)
        if (rowingService != null) {
            // Streaming is set before any rowing subscribe finishes and stays set even if every
            // subscribe fails.
            _state.value = PM5ConnectionState.Streaming(g.device?.name ?: "PM5")
            for (uuid in PM5UUIDs.rowingNotifyByPriority) {
                // Streams the erg does not offer are skipped without a log line.
                val characteristic = rowingService.getCharacteristic(uuid) ?: continue
                log("[PM5Connection] subscribing rowing char $uuid")
                var ok = setNotify(g, characteristic)
                log("[PM5Connection] notification state for $uuid isNotifying=$ok")
                // A failed subscribe gets one fresh retry per stream per link.
                if (!ok && notifyRetries.add(uuid)) {
                    log("[PM5Connection] retrying notify subscribe for $uuid")
                    ok = setNotify(g, characteristic)
                }
                if (!ok) log("[PM5Connection] retry notify subscribe for $uuid also failed — this stream will never arrive")
            }
            if (g != gatt) return
            // May be null when the erg lacks it; setSampleRate then returns false.
            sampleRateCharacteristic = rowingService.getCharacteristic(PM5UUIDs.sampleRate)
            onReadyForSubscription?.invoke()
        }
        // Fires even when the control notify subscribe failed without a stack refusal, and even
        // with no rowing service; writes then work but the erg's answers will not arrive.
        if (controlReceive != null && controlTransmit != null) {
            if (g != gatt) return
            // Reset only on a working control channel, so a link that keeps being refused heals at
            // most once.
            if (controlNotifyOk) healedOnce = false   // the link has its conversation — a later heal is a new cycle
            log("[PM5Connection] firing onControlReady — write=${controlReceive.uuid} notify=${controlTransmit.uuid}")
            onControlReady?.invoke(GattControlTransport(g, controlReceive))
        }
    }

    /**
     * The refused-link heal: release the link, wait [HEAL_DELAY_MILLIS], then connect fresh to the
     * same erg. One shot: a second refusal leaves the erg Disconnected.
     */
    @SuppressLint("MissingPermission")
    private fun healRefusedLink(g: BluetoothGatt, what: String) {
        // Stale-event guard: a refusal from an older link must not scrap a newer one.
        if (g != gatt) return
        val device = g.device
        // With no device to reconnect to, the link is released without a retry.
        if (healedOnce || device == null) {
            log("[PM5Connection] the phone's Bluetooth refused $what again — leaving the erg disconnected")
            release(g)
            // This must follow release(), whose tearDown sets Disconnected(null); the message
            // replaces that state.
            _state.value = PM5ConnectionState.Disconnected("Bluetooth refused the erg — connect again")
            return
        }
        healedOnce = true
        log("[PM5Connection] the phone's Bluetooth refused $what — reconnecting from scratch")
        val name = device.name ?: "PM5"
        // The new connect reuses the same BluetoothDevice captured from the refused client.
        release(g)   // close first: the next connectGatt must not queue behind a stale client
        healJob = scope.launch {
            delay(HEAL_DELAY_MILLIS)
            // Someone connected since the refusal: never yank a newer link.
            if (gatt != null) return@launch
            connectedId = device.address
            linkUp = false
            _state.value = PM5ConnectionState.Connecting(name)
            // connectGatt can throw, for example without the connect permission; that ends the
            // heal as Disconnected.
            gatt = runCatching {
                device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            }.getOrNull()
            if (gatt == null) {
                connectedId = null
                _state.value = PM5ConnectionState.Disconnected("Bluetooth refused the erg — connect again")
            }
        }
    }

    // ── Sample rate ─────────────────────────────────────────────────────

    suspend fun setSampleRate(rate: PM5SampleRate): Boolean {
        val g = gatt ?: return false
        val c = sampleRateCharacteristic ?: return false
        // Only the low byte of raw is sent.
        val result = queue.run { writeCharacteristic(g, c, byteArrayOf(rate.raw.toByte())) }
        return result == GattQueue.Outcome.SUCCESS
    }

    // ── Control channel ─────────────────────────────────────────────────

    /** Control-channel write half: writes each chunk to [characteristic] through the queue. */
    private inner class GattControlTransport(
        private val g: BluetoothGatt,
        private val characteristic: BluetoothGattCharacteristic,
    ) : PM5ControlTransport {
        /**
         * Bound to the client it was built with; after a switch, this transport still targets the
         * old link.
         */
        override suspend fun writeControl(chunk: ByteArray): Boolean =
            queue.run { writeCharacteristic(g, characteristic, chunk) } == GattQueue.Outcome.SUCCESS
    }

    @SuppressLint("MissingPermission")
    private fun writeCharacteristic(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray): Boolean =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // WRITE_TYPE_DEFAULT asks for a write response, so onCharacteristicWrite arrives and
            // completes this queue entry.
            g.writeCharacteristic(c, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            @Suppress("DEPRECATION")
            c.value = value
            @Suppress("DEPRECATION")
            g.writeCharacteristic(c)
        }

    companion object {
        /** The fixed 128-bit base UUID with the 16-bit CCCD short id substituted. */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** The refused-link heal's wait before reconnecting. */
        const val HEAL_DELAY_MILLIS = 1_000L

        /**
         * True when the advertised name contains "PM5", case-insensitively. A pure function so it
         * is unit-tested without Android's GATT.
         */
        fun isPM5Name(name: String): Boolean = name.uppercase().contains("PM5")

        /**
         * The scan list holds ONE row per erg: a re-sighting replaces its row and the whole list
         * stays sorted by RSSI, strongest first. A pure function so the dedupe is unit-tested.
         */
        fun mergeDiscovered(existing: List<DiscoveredPM5>, device: DiscoveredPM5): List<DiscoveredPM5> {
            // Example: [A −60, B −70] plus A at −80 gives [B −70, A −80]. The sort is stable, so
            // ties keep list order and a re-sighted erg goes last among them.
            val merged = existing.filterNot { it.id == device.id } + device
            return merged.sortedByDescending { it.rssi }
        }
    }
}
