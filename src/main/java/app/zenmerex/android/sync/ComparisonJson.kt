/*
 * Decodes JSON text into comparison models with the shared DomainJson settings, one function per
 * payload type; malformed input or a shape mismatch throws instead of returning null.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.DomainJson
import kotlinx.serialization.builtins.ListSerializer

/// Typed decode functions over the shared `DomainJson` instance.
object ComparisonJson {
    /**
     * The input must be a top-level JSON array; an empty array gives an empty list.
     */
    fun shapes(json: String): List<PieceShape> =
        DomainJson.json.decodeFromString(ListSerializer(PieceShape.serializer()), json)

    fun shape(json: String): ShapeDetail =
        DomainJson.json.decodeFromString(ShapeDetail.serializer(), json)

    fun pieces(json: String): List<Piece> =
        DomainJson.json.decodeFromString(ListSerializer(Piece.serializer()), json)

    fun headToHead(json: String): PieceHeadToHead =
        DomainJson.json.decodeFromString(PieceHeadToHead.serializer(), json)
}
