package app.zenmerex.android.sync

import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What can go wrong talking to the sync API.
 */
sealed class SyncError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** No backend URL is configured. */
    data object NotConfigured : SyncError("Backend URL is not set in Settings.")

    /** Sync attempted with no signed-in user. */
    data object NotSignedIn : SyncError("Sign in first.")

    /** Couldn't reach the server at all. */
    data class Transport(val error: IOException) :
        SyncError("Can't reach server: ${error.message ?: error.javaClass.simpleName}", error)

    /** The server answered with an error status not covered by the typed conditions below. */
    data class Http(val status: Int, val body: String?) :
        SyncError(if (body.isNullOrEmpty()) "Server error $status." else "Server error $status: $body")

    /** 426 — an app update is required. `detail` is the human copy; `storeUrl` is
     *  where to send the user to update. */
    data class UpgradeRequired(val detail: String, val storeUrl: String?) : SyncError(detail)

    /** Sending these attachments would create version history; the message is
     *  the `cost`'s body. */
    data class WouldVersionHistory(val cost: VersionCost) : SyncError(cost.body)

    /** Failed to encode the outgoing request payload. */
    data class Encoding(val error: Throwable) :
        SyncError("Couldn't encode payload: ${error.message ?: error.javaClass.simpleName}", error)

    /** Failed to decode the server's response. */
    data class Decoding(val error: Throwable) :
        SyncError("Couldn't read the server's answer: ${error.message ?: error.javaClass.simpleName}", error)

    /** The server's own `{"detail": "..."}`, when the body is well-formed — else null.
     *  Lenient and ignoring unknown keys so `detail` can be picked out of whatever
     *  else the body carries. Only Http carries a body. */
    val serverDetail: String?
        get() {
            /**
             * Every case other than Http yields null without parsing anything.
             */
            val raw = (this as? Http)?.body ?: return null
            /**
             * Any decode failure, including a body that isn't JSON, becomes null instead of
             * escaping the getter.
             */
            return runCatching {
                LENIENT.decodeFromString(DetailBody.serializer(), raw).detail
            }.getOrNull()
        }

    /** Diagnostic detail traveling on this error, for the agent log. For Http, the
     *  non-empty [serverDetail] capped at [DIAGNOSTIC_DETAIL_CAP]; otherwise only the
     *  body's length in bytes, never its content. */
    val diagnosticDescription: String
        get() = when (this) {
            is Http -> serverDetail
                ?.takeIf { it.isNotEmpty() }
                ?.let { "$status “${it.take(DIAGNOSTIC_DETAIL_CAP)}”" }
                ?: "$status (${body?.toByteArray()?.size ?: 0} bytes)"
            is Transport -> "no connection: ${error.message ?: error.javaClass.simpleName}"
            is UpgradeRequired -> "update required (426)"
            // No else branch: the when covers every subclass, so a new SyncError subclass won't
            // compile until it gets a description here. The objects are matched by equality, not
            // by type.
            NotSignedIn -> "not signed in"
            NotConfigured -> "no backend URL"
            is WouldVersionHistory -> "would version history"
            is Encoding -> "could not encode the payload"
            is Decoding -> "could not read the server's answer"
        }

    /**
     * detail has no default and isn't nullable, so a body without a string detail fails to decode
     * and serverDetail is null.
     */
    @Serializable
    private data class DetailBody(val detail: String)

    private companion object {
        /** Longest server detail quoted in a diagnostic description. */
        const val DIAGNOSTIC_DETAIL_CAP = 200

        /**
         * Built once and shared by every serverDetail read.
         */
        val LENIENT = Json { ignoreUnknownKeys = true; isLenient = true }
    }
}
