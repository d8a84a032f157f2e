/*
 * Lists the two sources a workout import can come from.
 */
package app.zenmerex.android.ui.builder

enum class ImportSource { Screenshot, Logbook }
