/*
 * A stateless callback that accepts any ergometer type, ignores it and always returns null.
 */
package app.zenmerex.android.ui.library

import app.zenmerex.android.domain.ErgType

internal object AttemptsTableViewNullLambda: Function1<ErgType, Void?> {
    override fun invoke(type: ErgType): Void? =
        null
}
