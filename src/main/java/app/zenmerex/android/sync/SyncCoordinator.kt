package app.zenmerex.android.sync

import java.util.UUID

/**
 * The first 8 characters of the string form are the UUID's first hyphen-free group.
 */
private fun UUID.short(): String = toString().take(8)
