/*
 * Picks which surface and content NumberBadge draws for one marker.
 */
package app.zenmerex.android.ui.shared

enum class NumberBadgeStyle { Filled, Outline, Done, Skipped }
