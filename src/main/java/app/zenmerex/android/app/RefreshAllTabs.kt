/*
 * Runs five tab refreshes one after another, so if one refresh throws, the refreshes after it
 * never run.
 */
package app.zenmerex.android.app

// Refreshes every tab model in turn.
internal suspend fun refreshAllTabs(
    history: HistoryTabModel,
    workouts: WorkoutsTabModel,
    benchmarks: BenchmarksTabModel,
    clubs: ClubsTabModel,
    settings: SettingsTabModel,
) {
    history.refresh()
    workouts.refresh()
    benchmarks.refresh()
    clubs.refresh()
    settings.refresh()
}
