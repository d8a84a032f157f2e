package app.zenmerex.android.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serialized by raw value.
@Serializable
enum class ErgType(val raw: String) {
    @SerialName("rower") Rower("rower"),
    @SerialName("dynamic") Dynamic("dynamic"),
    @SerialName("skierg") Skierg("skierg"),
    @SerialName("bike") Bike("bike");
    val label: String get() = when (this) {
        Rower -> "RowErg"
        Dynamic -> "Dynamic"
        Skierg -> "SkiErg"
        Bike -> "BikeErg"
    }
    companion object {
        /**
         * Matches on raw, so null or an unknown string gives null.
         */
        fun fromRaw(raw: String?): ErgType? = entries.find { it.raw == raw }

        /**
         * Machine type (as reported in AdditionalStatus1) → erg type.
         * Unknown values give null.
         */
        fun fromMachineType(machineType: Int): ErgType? = when (machineType) {
            // Listed before 0..15 because when takes the first matching branch, so 8 is Dynamic,
            // not Rower.
            8 -> Dynamic
            in 0..15 -> Rower
            224 -> Rower
            in 16..47 -> Dynamic
            in 128..159 -> Skierg
            225 -> Skierg
            in 192..223 -> Bike
            226 -> Bike
            else -> null
        }

        /**
         * Scan an event log for the first AdditionalStatus1 event with a known machine type.
         */
        fun fromStream(records: List<SessionEventRecord>): ErgType? {
            for (record in records) {
                // Other events are skipped, and an unknown machine type does not stop the scan.
                val ev = record.event as? SessionEvent.AdditionalStatus1 ?: continue
                fromMachineType(ev.machineType)?.let { return it }
            }
            return null
        }
    }
}
