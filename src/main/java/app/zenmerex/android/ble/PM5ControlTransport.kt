package app.zenmerex.android.ble

/** How control bytes reach the PM5. */
interface PM5ControlTransport {
    /** Writes one control fragment of at most [CHUNK_SIZE] bytes. */
    suspend fun writeControl(chunk: ByteArray): Boolean

    companion object {
        /**
         * Control payloads longer than 20 bytes must be split across several writes.
         */
        const val CHUNK_SIZE = 20
    }
}
