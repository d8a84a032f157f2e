package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/** Save a schedule change. [confirm] or [seen] resubmits the change as acknowledged. */
internal suspend fun saveScheduleChange(
    api: SyncClient,
    clubId: UUID,
    series: SeriesSummary,
    change: SeriesSchedule,
    /** The owner has already seen the consequences of this change. */
    seen: Boolean,
    confirm: Boolean,
) = api.setSchedule(
    clubId, series.id, change,
    confirm || seen,
)
