package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubSummary

private suspend fun deleteSeries(
    environment: ClubsEnvironment,
    summary: ClubSummary,
    series: ClubRoute.AdminSeries,
) {
    // The series is identified by the club id plus the nested series id.
    environment.client.deleteSeries(summary.id, series.series.id)
}
