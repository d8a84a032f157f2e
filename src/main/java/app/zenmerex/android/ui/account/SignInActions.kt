package app.zenmerex.android.ui.account

/**
 * Dependency bundle for the sign-in sheet. Two suspending actions keep the composable
 * a stateless renderer, previewable with any fakes (or none):
 *
 * - [requestCode] — submits the email; suspends until the request completed.
 * - [signIn] — exchanges the code for a session. `true` = the account is new,
 *   `false` = an existing account; a code that isn't accepted throws.
 */
interface SignInActions {
    /**
     * No result value: the caller learns only that the request finished.
     */
    suspend fun requestCode(email: String)

    /**
     * true means the account was just created; a rejected code throws.
     */
    suspend fun signIn(
        email: String,
        code: String,
    ): Boolean
}
