/*
 * Holds a recording as ten parallel columns, where index i in each column belongs to sample row i.
 * The nested builder collects rows during recording and is then frozen into the serializable
 * table. Each append call adds one value to every column, which keeps the columns equal in length.
 * rowsAt picks rows by index across all columns to form a smaller table.
 */
package app.zenmerex.android.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Column-oriented recording table. JSON keys use snake_case
 * (`erg_elapsed`, `stroke_rate`, `workout_state`); every column is optional
 * and defaults to an empty column when absent.
 */
@Serializable
data class RecordingSamples(
    val t: List<Int> = emptyList(),
    @SerialName("erg_elapsed") val ergElapsed: List<Double> = emptyList(),
    val distance: List<Double> = emptyList(),
    val speed: List<Double> = emptyList(),
    val pace: List<Double> = emptyList(),
    val watts: List<Int> = emptyList(),
    @SerialName("stroke_rate") val strokeRate: List<Int> = emptyList(),
    val hr: List<Int> = emptyList(),
    @SerialName("workout_state") val workoutState: List<Int> = emptyList(),
    val cycle: List<Int> = emptyList(),
) {

    /**
     * The row count is read from t alone, so a column decoded with a different length, such as an
     * absent one that defaulted to empty, does not change it.
     */
    val count: Int get() = t.size

    /**
     * Indices are taken in the given order and may repeat, so [2, 0, 2] yields three rows. Each
     * index must be valid in every column or an IndexOutOfBoundsException is thrown. An empty
     * index list gives an empty table.
     */
    fun rowsAt(indices: List<Int>): RecordingSamples = RecordingSamples(
        t = indices.map { t[it] },
        ergElapsed = indices.map { ergElapsed[it] },
        distance = indices.map { distance[it] },
        speed = indices.map { speed[it] },
        pace = indices.map { pace[it] },
        watts = indices.map { watts[it] },
        strokeRate = indices.map { strokeRate[it] },
        hr = indices.map { hr[it] },
        workoutState = indices.map { workoutState[it] },
        cycle = indices.map { cycle[it] },
    )

    /** Mutable builder for the recorder to accumulate one row at a time. */
    class Builder {
        // The columns are public, so adding to one directly instead of through append leaves the
        // columns with unequal lengths.
        val t = ArrayList<Int>()
        val ergElapsed = ArrayList<Double>()
        val distance = ArrayList<Double>()
        val speed = ArrayList<Double>()
        val pace = ArrayList<Double>()
        val watts = ArrayList<Int>()
        val strokeRate = ArrayList<Int>()
        val hr = ArrayList<Int>()
        val workoutState = ArrayList<Int>()
        val cycle = ArrayList<Int>()

        // Each call adds exactly one row, with every argument going to the column of the same
        // name.
        fun append(
            t: Int,
            ergElapsed: Double,
            distance: Double,
            speed: Double,
            pace: Double,
            watts: Int,
            strokeRate: Int,
            hr: Int,
            workoutState: Int,
            cycle: Int,
        ) {
            this.t += t
            this.ergElapsed += ergElapsed
            this.distance += distance
            this.speed += speed
            this.pace += pace
            this.watts += watts
            this.strokeRate += strokeRate
            this.hr += hr
            this.workoutState += workoutState
            this.cycle += cycle
        }

        // toList copies each column, so later appends to this builder do not change a table that
        // was already built.
        fun build(): RecordingSamples = RecordingSamples(
            t = t.toList(),
            ergElapsed = ergElapsed.toList(),
            distance = distance.toList(),
            speed = speed.toList(),
            pace = pace.toList(),
            watts = watts.toList(),
            strokeRate = strokeRate.toList(),
            hr = hr.toList(),
            workoutState = workoutState.toList(),
            cycle = cycle.toList(),
        )
    }
}
