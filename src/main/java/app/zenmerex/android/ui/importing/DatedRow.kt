/*
 * A plain value row that pairs a Logbook id with an optional name, a summary and a state.
 */
package app.zenmerex.android.ui.importing

data class DatedRow(
    val logbookId: Int,
    val name: String?,
    val summary: String,
    val state: String,
)
