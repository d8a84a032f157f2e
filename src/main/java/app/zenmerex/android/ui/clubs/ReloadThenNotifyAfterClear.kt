package app.zenmerex.android.ui.clubs

private suspend fun reloadThenNotifyAfterClear(reload: suspend () -> Unit, onChanged: suspend () -> Unit) {
    // onChanged runs only after reload completes; a throw in reload skips it.
    reload()
    onChanged()
}
