package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/**
 * `{ erg, bests: [{ seconds, watts, previous }] }`.
 *
 * Каждая строка приходит с seconds, watts и прошлым лучшим значением
 * (previous), если оно есть.
 */
@Serializable
data class SessionBests(
    val erg: String,
    val bests: List<Best> = emptyList(),
) {
    /**
     * One row of bests; a missing `previous` key decodes as null, meaning no earlier best.
     */
    @Serializable
    data class Best(
        val seconds: Int,
        val watts: Double,
        val previous: Double? = null,
    )
}
