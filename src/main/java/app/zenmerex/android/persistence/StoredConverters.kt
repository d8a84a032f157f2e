package app.zenmerex.android.persistence

import androidx.room.TypeConverter
import java.time.Instant
import java.util.UUID

/**
 * Room type converters. UUIDs are stored as uppercase TEXT; instants are stored as epoch millis.
 */
class StoredConverters {

    /**
     * Uppercased for uniform stored text; UUID.fromString accepts either case when reading.
     */
    @TypeConverter
    fun uuidToText(value: UUID?): String? = value?.toString()?.uppercase()

    /**
     * Malformed text throws IllegalArgumentException instead of returning null.
     */
    @TypeConverter
    fun textToUuid(value: String?): UUID? = value?.let { UUID.fromString(it) }

    /**
     * Sub-millisecond precision is dropped, so round trips truncate.
     */
    @TypeConverter
    fun instantToMillis(value: Instant?): Long? = value?.toEpochMilli()

    @TypeConverter
    fun millisToInstant(value: Long?): Instant? = value?.let { Instant.ofEpochMilli(it) }
}
