package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/** Error body in which the server names the refusal [Detail.reason]. */
@Serializable
internal data class ReasonEnvelope(val detail: Detail) {
    /**
     * Decodes a body shaped {"detail": {"reason": ...}}; a missing reason fails decoding.
     */
    @Serializable
    data class Detail(val reason: String)
}
