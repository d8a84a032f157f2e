package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState

/** Bump the reload counter, then run [onChanged]. */
private suspend fun bumpReloads(reloads: MutableState<Int>, onChanged: suspend () -> Unit) {
    // The counter is written before onChanged, so the hook runs after the bump.
    writeReloads(reloads, readReloads(reloads) + 1)
    onChanged()
}
