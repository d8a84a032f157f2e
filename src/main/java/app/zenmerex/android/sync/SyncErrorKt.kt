@file:JvmName("SyncErrorKt")

package app.zenmerex.android.sync

import app.zenmerex.android.domain.DomainJson

/**
 * What agent-log diagnostics say about a failure: the sealed error's description when
 * it is one, else the exception's type.
 */
val Throwable.diagnosticDescription: String
    get() = (this as? SyncError)?.diagnosticDescription ?: javaClass.simpleName

/**
 * The authoritative template out of a stale-gate 412, or null. Null when the error
 * isn't a 412, the body is missing or doesn't parse, or the `reason` isn't `stale`.
 */
val SyncError.staleTemplate: TemplateDownload?
    get() {
        // Checked before decoding, so other errors' bodies are never parsed.
        if (this !is SyncError.Http || status != 412) return null
        val raw = body ?: return null
        val envelope = runCatching {
            DomainJson.json.decodeFromString(StaleTemplateEnvelope.serializer(), raw)
        }.getOrNull() ?: return null
        // A 412 with any other reason gives null even when it carries a template.
        return envelope.detail.template.takeIf { envelope.detail.reason == "stale" }
    }

/**
 * Whether the session was deleted: a 410 whose reason is `deleted`. A 410 with no
 * body, or one whose body won't parse, still counts as deleted.
 */
val SyncError.isDeletedSession: Boolean
    get() = when {
        this !is SyncError.Http -> false
        status != 410 -> false
        else -> {
            val raw = body
            // A missing or unparsable body counts as deleted. Only a body that parses with a
            // reason other than deleted gives false.
            raw == null ||
                runCatching { DomainJson.json.decodeFromString(ReasonEnvelope.serializer(), raw) }
                    .getOrNull()?.let { it.detail.reason == "deleted" } ?: true
        }
    }
