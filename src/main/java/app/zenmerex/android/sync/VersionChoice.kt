/*
 * Names two choices, each tied to the string kept in wire.
 */
package app.zenmerex.android.sync

/**
 * SaveAsNew maps to "new", not to its own name.
 */
enum class VersionChoice(val wire: String) { Version("version"), SaveAsNew("new") }
