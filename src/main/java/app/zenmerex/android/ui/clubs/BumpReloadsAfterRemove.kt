/*
 * Adds one to the integer reloads counter held in a Compose MutableState.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState

private suspend fun bumpReloadsAfterRemove(reloads: MutableState<Int>) {
    reloads.value = reloads.value + 1
}
