package app.zenmerex.android.ui.settings

/**
 * What the user must type to confirm account deletion: their email when it is
 * known, otherwise `"DELETE"`.
 */
data class DeleteAccountConfirmation(
    val placeholder: String,
    /** Full sentence shown above the text field (says "your email" vs. "DELETE"). */
    val instruction: String,
    /** True when the confirmation text is the user's email. */
    val isEmail: Boolean,
) {
    companion object {
        /**
         * A null or empty email both fall back to the literal DELETE prompt.
         */
        fun of(email: String?): DeleteAccountConfirmation =
            if (!email.isNullOrEmpty()) {
                // The email is echoed in the instruction so the user sees exactly what to type.
                DeleteAccountConfirmation(
                    placeholder = "Your email",
                    instruction = "Type your email ($email) to confirm.",
                    isEmail = true,
                )
            } else {
                DeleteAccountConfirmation(
                    placeholder = "DELETE",
                    instruction = "Type DELETE to confirm.",
                    isEmail = false,
                )
            }
    }
}
