/*
 * Holds a PieceShape with classes and pieces lists, each decoding as empty when absent.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class ShapeDetail(
    val shape: PieceShape,
    val classes: List<PieceClass> = emptyList(),
    val pieces: List<Piece> = emptyList(),
)
