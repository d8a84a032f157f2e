@file:JvmName("SessionSegmentsKt")

package app.zenmerex.android.domain

/** The display name: the segment's own title, "Free rowing" for empty titles. */
val SessionSegment.displayTitle: String get() = title.ifEmpty { "Free rowing" }
