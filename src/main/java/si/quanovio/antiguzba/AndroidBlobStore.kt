/*
 * Stores named blobs as files in the app's files directory and decompresses gzip data in memory.
 */
package si.quanovio.antiguzba

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream

/**
 * BlobStore nad datotekami v filesDir aplikacije.
 */
class AndroidBlobStore(private val ctx: Context) : BlobStore {
    /**
     * Missing, non-regular or empty files all read as null.
     */
    override fun read(name: String): ByteArray? =
        File(ctx.filesDir, name).takeIf { it.isFile && it.length() > 0 }?.readBytes()

    // zapis prek začasne datoteke in preimenovanja
    override fun write(name: String, bytes: ByteArray) {
        val tmp = File(ctx.filesDir, "$name.tmp")
        // An existing .tmp file left from an earlier write is overwritten.
        tmp.writeBytes(bytes)
        tmp.renameTo(File(ctx.filesDir, name))
    }

    /**
     * Reads the whole decompressed stream into memory through a 64 KiB buffer. Corrupt or
     * truncated input throws IOException.
     */
    @Throws(IOException::class)
    override fun gunzip(bytes: ByteArray): ByteArray =
        GZIPInputStream(ByteArrayInputStream(bytes), 65536).use { it.readBytes() }
}
