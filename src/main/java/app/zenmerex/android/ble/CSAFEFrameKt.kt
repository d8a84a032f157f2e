@file:JvmName("CSAFEFrameKt")

package app.zenmerex.android.ble

/** Convert a list of unsigned ints to a `ByteArray` (BLE write payload). */
fun List<Int>.toWireBytes(): ByteArray = ByteArray(size) { i -> (this[i] and 0xFF).toByte() }

/** Convert a `ByteArray` to unsigned-int list (BLE notify payload). */
fun ByteArray.toWireInts(): List<Int> = map { it.toInt() and 0xFF }
