/*
 * Adapts SettingsActions.signOut into a () -> Unit callback, forwarding each invocation.
 */
package app.zenmerex.android.ui.settings

internal class SignOutAction(private val actions: SettingsActions) : () -> Unit {
    override fun invoke() = actions.signOut()
}
