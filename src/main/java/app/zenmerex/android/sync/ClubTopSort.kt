package app.zenmerex.android.sync

/**
 * Distance/Time sort tab for club leaderboards. The distance tab orders by
 * meters desc, then seconds desc; the time tab by seconds desc, then meters
 * desc. Ties then break on avg watts desc, then name asc (case-insensitive).
 */
enum class ClubTopSort(val label: String) {
    Meters("Distance"),
    Time("Time"),
    ;

    fun sorted(rows: List<ClubActivity.TopRow>): List<ClubActivity.TopRow> =
        rows.sortedWith { a, b ->
            val primary = if (this == Time) b.seconds.compareTo(a.seconds) else b.meters.compareTo(a.meters)
            if (primary != 0) {
                primary
            } else {
                val secondary = if (this == Time) b.meters.compareTo(a.meters) else b.seconds.compareTo(a.seconds)
                if (secondary != 0) {
                    secondary
                } else {
                    // A missing avgWatts counts as 0, so such rows rank below any row with
                    // positive watts.
                    val watts = (b.avgWatts ?: 0).compareTo(a.avgWatts ?: 0)
                    // sortedWith is stable, so rows equal on every key, including the lowercased
                    // name, keep their input order.
                    if (watts != 0) watts else a.name.lowercase().compareTo(b.name.lowercase())
                }
            }
        }
}
