/*
 * Decodes a results table with kotlinx.serialization: snake_case keys map through SerialName, and
 * defaults let absent keys decode to empty values.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Results of a club workout: the selectable options, the column headers and one row of cells per member.
 */
@Serializable
data class ClubWorkoutResults(
    val options: List<Option> = emptyList(),
    val picked: String = "all",
    @SerialName("metric_label") val metricLabel: String = "",
    val split: Boolean = false,
    val columns: List<Column> = emptyList(),
    val rows: List<Row> = emptyList()
) {
    /**
     * Neither field has a default, so an option missing either key fails to decode.
     */
    @Serializable data class Option(val value: String, val label: String)

    @Serializable data class Column(val label: String, val sub: String? = null)

    /**
     * Only name is required; other absent keys fall back to null, empty or false.
     */
    @Serializable
    data class Row(
        val name: String,
        val place: Int? = null,
        val total: String? = null,
        val note: String = "",
        @SerialName("is_me") val isMe: Boolean = false,
        val cells: List<Cell> = emptyList()
    )

    /**
     * A bare object decodes to a cell with state "empty" and all else null.
     */
    @Serializable
    data class Cell(
        val state: String = "empty",
        val total: String? = null,
        val place: Int? = null,
        val gap: String? = null,
        val leg: String? = null,
        @SerialName("leg_first") val legFirst: Boolean? = null,
        val best: Boolean? = null
    )
}
