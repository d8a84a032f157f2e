package app.zenmerex.android.domain

import kotlinx.serialization.json.Json

/**
 * The one JSON configuration for the domain module.
 */
object DomainJson {
    /**
     * Tolerant decoding: unknown keys are skipped, and coercible bad values fall back to defaults.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        coerceInputValues = true
    }
}
