/*
 * Growable list of unboxed doubles: values sit in a backing array, and size marks the used prefix
 * that equality and hashing compare.
 */
package app.zenmerex.android.ui.history

class DoubleArrayList(capacity: Int = 16) {
    private var data = DoubleArray(capacity)
    var size: Int = 0
        private set
    operator fun get(i: Int): Double = data[i]
    fun add(value: Double) {
        // When full, capacity doubles, with 16 as the floor so that a zero capacity still grows.
        if (size == data.size) data = data.copyOf(maxOf(16, data.size * 2))
        data[size++] = value
    }
    fun last(): Double = data[size - 1]
    val indices: IntRange get() = 0 until size
    fun toList(): List<Double> = data.copyOf(size).toList()

    override fun equals(other: Any?): Boolean =
        other is DoubleArrayList && other.size == size && (0 until size).all { this[it] == other[it] }

    override fun hashCode(): Int = (0 until size).fold(size) { h, i -> h * 31 + this[i].hashCode() }
}
