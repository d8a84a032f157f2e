/*
 * Internal enum with two cases, Follow and Own, and no attached behavior.
 */
package app.zenmerex.android.ui.clubs

internal enum class When { Follow, Own }
