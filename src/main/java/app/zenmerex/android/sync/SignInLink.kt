package app.zenmerex.android.sync

/**
 * Parses the Logbook magic-link sign-in callback the OS hands the app:
 * `zenmerex://auth/success#token=…&uid=…`. Only `token` (to exchange) and `uid` (the account id to
 * bind) are read.
 */
object SignInLink {

    /** The login token plus the account id it was issued for. */
    data class Callback(val token: String, val accountId: Int?)

    /**
     * @return the callback, or null if [url] isn't a well-formed `<scheme>://auth/success` callback
     * carrying a non-empty token.
     */
    fun parse(url: String, scheme: String): Callback? {
        val schemeEnd = url.indexOf("://")
        /**
         * Rejects a url with no "://" as well as one with an empty scheme.
         */
        if (schemeEnd <= 0) return null
        if (!url.substring(0, schemeEnd).equals(scheme, ignoreCase = true)) return null

        val afterScheme = url.substring(schemeEnd + 3)
        val beforeFragment = afterScheme.substringBefore('#')
        val authority = beforeFragment.substringBefore('/').substringBefore('?')
        if (!authority.equals("auth", ignoreCase = true)) return null

        val path = beforeFragment.substring(authority.length)
        /**
         * Host and scheme match in any case, but the path must be exactly "/success". A query may
         * follow it, but "/success/" is rejected.
         */
        if (path.substringBefore('?') != "/success") return null

        val params = LogbookCallback.query(url)
        /**
         * An empty or missing token rejects the whole callback.
         */
        val token = params["token"]?.takeIf { it.isNotEmpty() } ?: return null
        // `uid` is optional; a non-numeric or non-positive value is treated as absent.
        val accountId = params["uid"]?.toIntOrNull()?.takeIf { it > 0 }
        return Callback(token = token, accountId = accountId)
    }
}
