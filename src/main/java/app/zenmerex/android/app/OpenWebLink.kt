package app.zenmerex.android.app

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Open the web link for [path] in the device browser. */
internal suspend fun openWebLink(scope: RealmScope, path: String, context: Context) {
    // A failed link lookup is dropped, and no browser opens.
    runCatching { scope.client.webLink(path) }.onSuccess { link ->
        openInBrowser(context, link)
    }
}

/** Open [url] in the device browser. */
internal fun openInBrowser(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
