package app.zenmerex.android.app

// Refreshes every tab model in turn, started from the Settings tab.
internal suspend fun refreshAllTabsFromSettings(
    history: HistoryTabModel,
    workouts: WorkoutsTabModel,
    benchmarks: BenchmarksTabModel,
    clubs: ClubsTabModel,
    settings: SettingsTabModel,
) {
    // Same order as refreshAllTabs; an exception here stops the later tabs from refreshing.
    history.refresh()
    workouts.refresh()
    benchmarks.refresh()
    clubs.refresh()
    // Settings refreshes last, only after the other four tabs have completed.
    settings.refresh()
}
