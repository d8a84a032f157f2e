package app.zenmerex.android.app

/** A no-op action that returns null. */
private object NullVoidAction14 : () -> Nothing? { override fun invoke(): Nothing? = null }
