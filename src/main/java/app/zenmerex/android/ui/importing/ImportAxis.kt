/*
 * Two ways of grouping the import list, each carrying the label shown for it.
 */
package app.zenmerex.android.ui.importing

enum class ImportAxis(val label: String) {
  Workout("By workout"),
  Date("By date"),
}
