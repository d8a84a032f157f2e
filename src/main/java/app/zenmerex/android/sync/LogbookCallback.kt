package app.zenmerex.android.sync

import java.net.URLDecoder

/**
 * Parses the callback deep link the app receives after connecting Concept2.
 *
 * A redirect carrying `?connected` reports success and `?error=<message>`
 * reports failure.
 */
object LogbookCallback {

    /** Pure parse result of one callback URL — testable without a `Uri`. */
    sealed interface Outcome {
        data object Connected : Outcome
        data class Failed(val message: String) : Outcome
    }

    /** Default message when the redirect carries no usable error text or no result at all. */
    const val UNFINISHED = "Concept2 didn't finish connecting. Please try again."

    /** True when [url] uses our callback [scheme] (case-insensitive). */
    fun isCallback(url: String, scheme: String): Boolean =
        url.substringBefore(':').equals(scheme, ignoreCase = true)

    fun outcome(url: String): Outcome {
        val params = query(url)
        // Error is checked first, so a URL carrying both keys reports failure; a blank message
        // falls back to UNFINISHED.
        params["error"]?.let { message ->
            return Outcome.Failed(if (message.isBlank()) UNFINISHED else message)
        }
        if (params.containsKey("connected")) return Outcome.Connected
        // A URL with neither key, such as one with no query at all, still counts as failure.
        return Outcome.Failed(UNFINISHED)
    }

    /** Pull decoded `key=value` query params off a `scheme://host?a=b&c=d#frag` string. */
    fun query(url: String): Map<String, String> =
        url.substringAfter('?', missingDelimiterValue = "")
            .substringBefore('#')
            .takeIf { it.isNotEmpty() }
            ?.split('&')
            ?.mapNotNull { pair ->
                if (pair.isEmpty()) return@mapNotNull null
                val key = decode(pair.substringBefore('='))
                // A bare flag like `connected` maps to an empty value so containsKey still finds
                // it; only the first '=' splits, so `error=a=b` yields "a=b".
                val value = if (pair.contains('=')) decode(pair.substringAfter('=')) else ""
                // When a key repeats, toMap keeps the last pair.
                key to value
            }
            ?.toMap()
            .orEmpty()

    /** URL-decodes [raw], falling back to the raw text when it isn't valid encoding. */
    private fun decode(raw: String): String = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
}
