package app.zenmerex.android.sync

/**
 * Public store-listing links used by the update dialog: the Play Store deep link, with an https
 * Play page as the browser fallback.
 */
object AppStore {

    /** Deep link that opens the app's listing on Google Play. */
    const val MARKET_URI: String = "market://details?id=app.zenmerex.android"

    /** Public Play Store listing, openable in any browser. */
    const val WEB_URL: String = "https://play.google.com/store/apps/details?id=app.zenmerex.android"
}
