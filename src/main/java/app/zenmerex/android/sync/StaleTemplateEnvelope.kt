package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/**
 * Error body wrapper whose `detail` nests a `reason` plus a
 * `TemplateDownload`.
 */
@Serializable
internal data class StaleTemplateEnvelope(val detail: Detail) {
    /**
     * Both fields lack defaults, so decoding fails if either is absent.
     */
    @Serializable
    data class Detail(
        val reason: String,
        val template: TemplateDownload,
    )
}
