/*
 * Singleton function object that maps every ErgType to null.
 */
package app.zenmerex.android.ui.library

import app.zenmerex.android.domain.ErgType

private object ErgTypeNullFunction : (ErgType) -> Nothing? {
    override fun invoke(it: ErgType): Nothing? = null
}
