/*
 * Pairs an email with a code; both have no default, so both are required.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class VerifyBody(val email: String, val code: String)
