package app.zenmerex.android.ui.account

/** Which panel of the two-step sign-in flow [SignInSheet] is rendering. */
enum class SignInStep {
    Address,
    /**
     * Code entry, the second step after Address.
     */
    Code,
}
