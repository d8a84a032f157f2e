/*
 * Marks an interval as work or rest, which the engine branches on.
 */
package app.zenmerex.android.domain

enum class IntervalKind { Work, Rest }
