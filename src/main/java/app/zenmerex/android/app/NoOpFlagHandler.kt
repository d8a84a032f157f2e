package app.zenmerex.android.app

/** Ignores the flag it is given. */
private object NoOpFlagHandler : suspend (Boolean) -> Unit { override suspend fun invoke(flag: Boolean) {} }
