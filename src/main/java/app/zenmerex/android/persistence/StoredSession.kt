package app.zenmerex.android.persistence

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

/**
 * A row of the `sessions` table: one stored workout session. Dates as epoch millis, UUIDs as
 * uppercase TEXT via [StoredConverters].
 */
@Entity(tableName = "sessions")
data class StoredSession(
    @PrimaryKey @ColumnInfo(name = "id") val id: UUID,
    @ColumnInfo(name = "templateId") val templateId: UUID? = null,
    @ColumnInfo(name = "templateTitleSnapshot") val templateTitleSnapshot: String? = null,
    @ColumnInfo(name = "startedAt") val startedAt: Instant,
    @ColumnInfo(name = "endedAt") val endedAt: Instant? = null,
    @ColumnInfo(name = "eventsJSON") val eventsJSON: String,
    @ColumnInfo(name = "recordingJSON") val recordingJSON: String? = null,
    @ColumnInfo(name = "splitsJSON") val splitsJSON: String = "",
    @ColumnInfo(name = "endSummaryJSON") val endSummaryJSON: String? = null,
    @ColumnInfo(name = "performedRunsJSON") val performedRunsJSON: String? = null,
    @ColumnInfo(name = "ownerAccountId") val ownerAccountId: Int? = null,
    @ColumnInfo(name = "ergTypeRaw") val ergTypeRaw: String? = null,
    @ColumnInfo(name = "timeZoneIdentifier") val timeZoneIdentifier: String? = null,
    @ColumnInfo(name = "clubNote") val clubNote: String? = null,
    @ColumnInfo(name = "clubCounted") val clubCounted: Boolean? = null,
    @ColumnInfo(name = "effortRatio") val effortRatio: Double? = null,
    @ColumnInfo(name = "logbookTarget") val logbookTarget: String? = null,
)
