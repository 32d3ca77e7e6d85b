package si.quanovio.antiguzba

import java.io.IOException

/**
 * Bralno-zapisovalni repozitorij blobov.
 */
interface BlobStore {
    /** Preberi shranjen blob; null, če ne obstaja ali je prazen. */
    fun read(name: String): ByteArray?

    /** Zapiši blob pod imenom [name]. */
    fun write(name: String, bytes: ByteArray)

    /** Razširi podatke, stisnjene z gzip. */
    @Throws(IOException::class)
    fun gunzip(bytes: ByteArray): ByteArray
}
