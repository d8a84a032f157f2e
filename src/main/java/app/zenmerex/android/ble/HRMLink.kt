package app.zenmerex.android.ble

/**
 * The seam between HRMConnection (which owns the state machine) and the Android GATT layer (scanning,
 * connecting, the HR service + 0x2A37 subscribe).
 */
interface HRMLink {
    fun scan()
    fun stopScan()
    /** Connect to the strap by address. [again] = reconnecting after the held strap dropped. */
    fun connect(id: String, again: Boolean)
    /**
     * HRMConnection calls this only after clearing held, so the resulting disconnect is ignored.
     */
    fun cancel(id: String)
}
