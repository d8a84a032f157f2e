package app.zenmerex.android.ble

import android.content.Context
import app.zenmerex.android.persistence.Defaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

/**
 * Heart-rate strap connection, scoped to the standard 0x180D Heart Rate service by service UUID. The scan
 * lists every strap as discovered; the user picks ONE, which we remember by id until they forget it.
 */
class HRMConnection(
    private val defaults: Defaults,
    private val log: (String) -> Unit = { PM5Log.add(it) },
    linkFactory: (HRMConnection) -> HRMLink,
) {
    constructor(
        context: Context,
        scope: CoroutineScope,
        defaults: Defaults,
        log: (String) -> Unit = { PM5Log.add(it) },
    ) : this(defaults, log, { conn -> GattHRMLink(context, scope, conn) })

    // The factory receives this connection so the link can deliver its scan, disconnect and stream
    // callbacks back to it.
    private val link: HRMLink = linkFactory(this)

    private val _state = MutableStateFlow<HRMState>(HRMState.Idle)
    val state = _state.asStateFlow()
    private val _discovered = MutableStateFlow<List<DiscoveredHRM>>(emptyList())
    val discovered = _discovered.asStateFlow()
    /** Latest beat-to-beat BPM (null until the first reading). */
    private val _currentBpm = MutableStateFlow<Int?>(null)
    val currentBpm = _currentBpm.asStateFlow()

    // The strap the user picked — survives a drop so didDisconnect can tell "user disconnected" (idle it)
    // from "strap went out of range" (keep reconnecting). Cleared on disconnect() or when switching straps.
    private var held: DiscoveredHRM? = null
    // consecutive reconnect attempts since the last confirmed-streaming session; reset on streaming. Logged so
    // a real session shows how often the drop needed reconnecting.
    private var reconnectCount = 0
    // Holds the ids reported since the last startScanning. selectAndConnect only connects to ids
    // in this set.
    private val seen = mutableSetOf<String>()

    private var preferredId: String?
        get() = defaults.string(PREFERRED_HRM_KEY)
        set(value) = defaults.setString(PREFERRED_HRM_KEY, value)

    val hasRemembered: Boolean get() = preferredId != null
    val heldId: String? @Synchronized get() = held?.id

    @Synchronized
    fun startScanning() {
        // While a strap is held, the Connecting/Streaming state is left in place instead of being
        // overwritten with Scanning.
        if (held == null) _state.value = HRMState.Scanning
        _discovered.value = emptyList()
        seen.clear()
        link.scan()
    }

    @Synchronized
    fun stopScanning() {
        link.stopScan()
        if (held == null && _state.value is HRMState.Scanning) _state.value = HRMState.Idle
    }

    /** Pick a strap from the scan list: remember it, point the connection at it, connect. */
    @Synchronized
    fun selectAndConnect(target: DiscoveredHRM) {
        // The preference is saved before the seen check, so a strap missing from this scan is
        // still remembered but not connected.
        preferredId = target.id
        if (target.id !in seen) return
        link.stopScan()
        // Connecting to a (possibly different) strap → drop any prior link/state, then hold the new one.
        if (held != null && held!!.id != target.id) {
            val oldId = held!!.id
            held = null
            link.cancel(oldId)
            _currentBpm.value = null
        }
        held = target
        _state.value = HRMState.Connecting(target.name)
        link.connect(target.id, again = false)
    }

    /** Drop the link but keep the remembered strap. */
    @Synchronized
    fun disconnect() {
        link.stopScan()
        val released = held
        // Same ordering as switching straps: the disconnect caused by this cancel is ignored
        // rather than reconnected.
        held = null
        if (released != null) link.cancel(released.id)
        _currentBpm.value = null
        _state.value = HRMState.Idle
    }

    /** Unpair the remembered strap entirely. */
    fun forget() {
        preferredId = null
        disconnect()
    }

    // --- callbacks from the real link ---

    @Synchronized
    fun noteDiscovered(id: String, name: String?, rssi: Int) {
        seen.add(id)
        // Replaces any earlier entry for this id, so RSSI and name stay current, then sorts the
        // strongest signal first.
        val updated = _discovered.value.filterNot { it.id == id } + DiscoveredHRM(id, name ?: "HR Monitor", rssi)
        _discovered.value = updated.sortedByDescending { it.rssi }
    }

    @Synchronized
    fun peripheralDidDisconnect(id: String, name: String?, status: Int) {
        // Only a drop of the held strap triggers a reconnect. Anything else is only logged.
        val heldDrop = held?.id == id
        // Always log the drop + why: status 0 = clean (strap off/out of range), otherwise a GATT error.
        val why = when {
            status != 0 -> "GATT status $status"
            heldDrop -> "clean (status 0 — strap off / out of range)"
            else -> "asked for"
        }
        log("[HRM] didDisconnect '${name ?: "?"}' — $why${if (heldDrop) "" else " (not the held strap — ignored)"} reconnects=$reconnectCount")
        if (!heldDrop) return  // an inbound link we didn't hold
        _currentBpm.value = null
        // Strap dropped (user took it off, out of range) — pend the reconnect so it returns on its own.
        reconnectCount++
        _state.value = HRMState.Connecting(held?.name ?: name ?: "HR Monitor")
        link.connect(id, again = true)
    }

    @Synchronized
    fun peripheralBeganStreaming(id: String) {
        // Ignores streaming reports from a strap that was switched away from or released.
        val h = held ?: return
        if (h.id != id) return
        if (reconnectCount > 0) log("[HRM] reconnected to '${h.name}' after $reconnectCount attempt(s)")
        reconnectCount = 0
        _state.value = HRMState.Streaming(h.name, null)
    }

    @Synchronized
    fun received(data: ByteArray, from: String) {
        val h = held ?: return
        if (h.id != from || data.isEmpty()) return
        // Can be null when the payload is too short, and Streaming then carries a null BPM.
        _currentBpm.value = parseHeartRate(data)
        _state.value = HRMState.Streaming(h.name, _currentBpm.value)
    }

    companion object {
        const val PREFERRED_HRM_KEY = "preferredHRMId"
        /**
         * Standard 16-bit Bluetooth UUIDs expanded onto the Bluetooth base UUID.
         */
        val HR_SERVICE: UUID = UUID.fromString("0000180D-0000-1000-8000-00805F9B34FB")
        val HR_MEASUREMENT: UUID = UUID.fromString("00002A37-0000-1000-8000-00805F9B34FB")

        /** Org.Bluetooth Heart Rate Measurement (0x2A37) → BPM. Bit 0 of flags = 16-bit HR when set. Pure. */
        fun parseHeartRate(data: ByteArray): Int? {
            // An empty array gives null here.
            val flags = data.firstOrNull()?.toInt()?.and(0xFF) ?: return null
            val is16 = (flags and 0x01) != 0
            return if (is16) {
                // Little-endian value capped at 255. Example: flags 0x01 with bytes 0x2C 0x01 is
                // 300, reported as 255.
                if (data.size < 3) null else minOf((data[1].toInt() and 0xFF) or ((data[2].toInt() and 0xFF) shl 8), 255)
            } else {
                // 8-bit form: flags 0x00 with byte 0x48 gives 72 BPM.
                if (data.size < 2) null else data[1].toInt() and 0xFF
            }
        }

        /** Replace any prior entry for the same strap (RSSI/name updates) then sort strongest-first. Pure. */
        fun mergeDiscovered(existing: List<DiscoveredHRM>, device: DiscoveredHRM): List<DiscoveredHRM> =
            (existing.filter { it.id != device.id } + device).sortedByDescending { it.rssi }
    }
}
