package app.zenmerex.android.app

import android.content.Context

/** Open the web link for [path] in the device browser. */
internal suspend fun openWebLink(scope: RealmScope, path: String, context: Context) {
    // A failed link lookup is dropped, and no browser opens.
    runCatching { scope.client.webLink(path) }.onSuccess { link ->
        openInBrowser(context, link)
    }
}
