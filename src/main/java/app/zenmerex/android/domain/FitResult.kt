/*
 * Outcome of a fit check: either Ok or Unfit with a reason.
 */
package app.zenmerex.android.domain

sealed interface FitResult {
    data object Ok : FitResult
    data class Unfit(val reason: String) : FitResult
}
