package app.zenmerex.android.ui.account

/**
 * Dependency bundle for the sign-in sheet. Two suspending actions keep the composable
 * a stateless renderer, previewable with any fakes (or none):
 *
 * - [requestCode] — submits the email; suspends until the request completed.
 * - [signIn] — exchanges the code for a session. `true` = signed in, `false` = the
 *   code wasn't accepted.
 */
interface SignInActions {
    /**
     * No result value: the caller learns only that the request finished.
     */
    suspend fun requestCode(email: String)

    /**
     * false means the code was rejected.
     */
    suspend fun signIn(
        email: String,
        code: String,
    ): Boolean
}
