package app.zenmerex.android.ui.clubs

/** Fetches the web link for the path and opens it; failures are ignored. */
internal class WorkoutWebLinkAction(
    private val env: ClubsEnvironment,
    private val path: String,
) {
    suspend operator fun invoke() {
        // onOpenUrl runs only when webLink returns; if it throws, no URL is opened.
        runCatching { env.client.webLink(path) }
            .onSuccess { link -> env.onOpenUrl(link) }
    }
}
