package app.zenmerex.android.ui.clubs

private suspend fun reloadThenNotify(reload: suspend () -> Unit, onChanged: suspend () -> Unit) {
    // onChanged runs only after reload returns; if reload throws, it never runs.
    reload()
    onChanged()
}
