// Stand-in for a Bluetooth heart-rate strap (any chest strap with the standard Heart Rate service),
// for Robolectric tests and the README's start. It is no part of the app.
//
// It advertises the Heart Rate service (0x180D), so the app's scan filtered by that service finds
// it, and offers Heart Rate Measurement (0x2A37) as a notifying characteristic. Once the app has
// subscribed, it sends a measurement every second in the 8-bit form (flags 0x00, then the bpm), as
// most straps do; [bpm] sets the heart rate it reports. It reaches the app through
// PeripheralStandIn (Robolectric's Bluetooth shadows; see there what the shadows carry).
package app.zenmerex.stubs.devices

class HeartRateStrapStandIn(
    name: String = "HRM-Dual:123456",
    address: String = "D4:48:00:00:00:01",
    rssi: Int = -62,
    /** The heart rate the strap measures. */
    @Volatile var bpm: Int = 72,
) : PeripheralStandIn(name, address, rssi) {

    override val advertisedServices = listOf(HEART_RATE_SERVICE)

    override val tickMillis = 1000L

    override fun services() = listOf(
        service(uuid16(HEART_RATE_SERVICE), notifying(uuid16(HEART_RATE_MEASUREMENT))),
    )

    override fun tick() {
        notify(uuid16(HEART_RATE_MEASUREMENT), byteArrayOf(0x00, bpm.coerceIn(0, 255).toByte()))
    }

    companion object {
        const val HEART_RATE_SERVICE = 0x180D
        const val HEART_RATE_MEASUREMENT = 0x2A37
    }
}
