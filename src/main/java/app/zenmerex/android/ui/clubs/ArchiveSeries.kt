package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubSummary

/**
 * Passing true archives the series; deleteSeries removes it instead.
 */
private suspend fun archiveSeries(
    environment: ClubsEnvironment,
    summary: ClubSummary,
    series: ClubRoute.AdminSeries,
) {
    environment.client.setSeriesArchived(summary.id, series.series.id, true)
}
