/*
 * Converts between the serialized connection guide and the domain ConnectionGuide, in both
 * directions. Decoded payloads become a ConnectionGuideWire and then a domain guide through
 * toGuide, while of builds the wire form back from a guide. Missing keys fall back to false or
 * null, so partial payloads still decode.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.ConnectionGuide
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire form of the connection guide. `platforms` and `arrived` stay raw strings
 *  here and are mapped to their domain values in [toGuide]. */
@Serializable
data class ConnectionGuideWire(
    @SerialName("logbook_connected") val logbookConnected: Boolean = false,
    val platforms: String? = null,
    val arrived: String? = null,
    @SerialName("logbook_applications_url") val logbookApplicationsUrl: String? = null,
    @SerialName("has_pushed_session") val hasPushedSession: Boolean = false,
    @SerialName("test_sent") val testSent: Boolean = false,
) {
    /**
     * Answer.of and Arrival.of turn the raw platforms and arrived strings into domain values,
     * including when those strings are null.
     */
    fun toGuide(): ConnectionGuide = ConnectionGuide(
        logbookConnected = logbookConnected,
        platforms = ConnectionGuide.Answer.of(platforms),
        arrived = ConnectionGuide.Arrival.of(arrived),
        logbookApplicationsUrl = logbookApplicationsUrl,
        hasPushedSession = hasPushedSession,
        testSent = testSent,
    )

    companion object {
        // Safe calls keep an unset platforms or arrived value as null instead of writing its wire
        // string.
        fun of(guide: ConnectionGuide) = ConnectionGuideWire(
            logbookConnected = guide.logbookConnected,
            platforms = guide.platforms?.wire,
            arrived = guide.arrived?.wire,
            logbookApplicationsUrl = guide.logbookApplicationsUrl,
            hasPushedSession = guide.hasPushedSession,
            testSent = guide.testSent,
        )
    }
}
