package app.zenmerex.android.simulator

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/** Pure sample math — testable without BLE or a clock (deterministic given a virtual instant). */
object SimulatorSamples {
    const val PERIOD_SECONDS = 60.0

    data class Sample(
        val t: Int,
        val hr: Int,
        val strokeRate: Int,
        val watts: Int,
    )

    // The steady/avg wattage the sine wobbles around. 200 W gives a 160–240 W band (200 ± 20%).
    // Stored values clamp to the band [MIN, MAX]; the step is the adjustment granularity.
    const val DEFAULT_AVERAGE_WATTS = 200
    /**
     * Examples of the clamp: 0 gives 200, 10 gives 30, 300 gives 250.
     */
    const val MIN_AVERAGE_WATTS = 30
    const val MAX_AVERAGE_WATTS = 250
    const val AVERAGE_WATTS_STEP = 5
    const val AVERAGE_WATTS_KEY = "simulator.averageWatts"

    /** The clamp every read and write applies: an unset/0 (or negative) value yields the default,
     *  anything else clamps to [MIN_AVERAGE_WATTS]…[MAX_AVERAGE_WATTS]. */
    fun clampedAverage(stored: Int): Int =
        if (stored <= 0) DEFAULT_AVERAGE_WATTS else stored.coerceIn(MIN_AVERAGE_WATTS, MAX_AVERAGE_WATTS)

    fun sample(atSecond: Int, average: Double = DEFAULT_AVERAGE_WATTS.toDouble()): Sample {
        // One full wave every 60 s, with watts peaking at t = 15 and bottoming at t = 45.
        val x = 2.0 * PI * atSecond / PERIOD_SECONDS
        val watts = average * (1 + 0.2 * sin(x))
        // Example for 200 W: strength 0.8, heart rate 158 ± 10 (148 at t = 0, lagging watts by a
        // quarter period), stroke rate about 27.6 ± 2.
        val strength = average / MAX_AVERAGE_WATTS.toDouble()
        val hr = 110 + 60 * strength + 10 * sin(x - PI / 2)
        val strokeRate = 18 + 12 * strength + 2 * sin(x)
        return Sample(atSecond, hr.roundToInt(), strokeRate.roundToInt(), watts.roundToInt())
    }
}
