/*
 * Adapts SettingsActions.withdrawHRConsent into a () -> Unit callback, forwarding each invocation.
 */
package app.zenmerex.android.ui.settings

internal class WithdrawHrConsentAction(private val actions: SettingsActions) : () -> Unit {
    override fun invoke() = actions.withdrawHRConsent()
}
