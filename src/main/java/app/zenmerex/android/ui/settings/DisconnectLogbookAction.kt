/*
 * Adapts SettingsActions.disconnectLogbook into a () -> Unit callback, forwarding each invocation.
 */
package app.zenmerex.android.ui.settings

internal class DisconnectLogbookAction(private val actions: SettingsActions) : () -> Unit {
    override fun invoke() = actions.disconnectLogbook()
}
