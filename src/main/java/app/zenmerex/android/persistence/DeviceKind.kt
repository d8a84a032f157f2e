package app.zenmerex.android.persistence

/**
 * The two persisted peripheral-pairing roles.
 */
enum class DeviceKind(val raw: String) {
    /**
     * raw is part of the persisted key, e.g. "knownDevices.erg"; renaming it orphans stored lists.
     */
    Erg("erg"),
    HeartRate("heartRate"),
    ;

    /** Namespaced store key for this kind's known-peripherals list. */
    val key: String get() = "knownDevices.$raw"
}
