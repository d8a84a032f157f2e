package app.zenmerex.android.ui.shared

/**
 * The adaptive target column's reporting slots. [width] is the target-column width
 * passed down to the rows, [labelMin] the rest label's measured floor, and [report]
 * receives measurements.
 */
private class PlanTargetColumn(
    val width: Int,
    val labelMin: Int,
    val report: (Any?, Int) -> Unit,
)
