/*
 * Pairs Double priorities with Int values in parallel arrays; add sifts a new entry up, and poll
 * removes and returns the smallest key.
 */
package si.quanovio.antiguzba

/** Array-backed binary min-heap keyed by Double, avoiding boxing. */
class MinHeap {
    private var keys = DoubleArray(1024)
    private var vals = IntArray(1024)
    var size = 0
        private set

    fun add(p: Double, v: Int) {
        // When full, both arrays double, e.g. from 1024 to 2048.
        if (size == keys.size) { keys = keys.copyOf(size * 2); vals = vals.copyOf(size * 2) }
        var i = size++
        while (i > 0) {
            // Parent index; parents larger than p shift down, leaving a hole where p lands.
            val pa = (i - 1) ushr 1
            if (keys[pa] <= p) break
            keys[i] = keys[pa]; vals[i] = vals[pa]; i = pa
        }
        keys[i] = p; vals[i] = v
    }

    fun poll(): Pair<Double, Int> {
        val rp = keys[0]; val rv = vals[0]; size--
        if (size > 0) {
            // The last element fills the root hole and sifts down.
            val p = keys[size]; val v = vals[size]; var i = 0
            while (true) {
                var c = (i shl 1) + 1
                if (c >= size) break
                // Pick the smaller child.
                if (c + 1 < size && keys[c + 1] < keys[c]) c++
                if (keys[c] >= p) break
                keys[i] = keys[c]; vals[i] = vals[c]; i = c
            }
            keys[i] = p; vals[i] = v
        }
        return rp to rv
    }
}
