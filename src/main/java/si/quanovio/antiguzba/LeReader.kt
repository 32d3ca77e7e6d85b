/*
 * Sequential little-endian reader over a byte array; pos advances with each read.
 */
package si.quanovio.antiguzba

class LeReader(val b: ByteArray) {
    var pos = 0
    fun i32(): Int {
        val v = (b[pos].toInt() and 0xff) or
                ((b[pos + 1].toInt() and 0xff) shl 8) or
                ((b[pos + 2].toInt() and 0xff) shl 16) or
                (b[pos + 3].toInt() shl 24)
        pos += 4
        return v
    }
    fun u8(): Int = b[pos++].toInt() and 0xff
}
