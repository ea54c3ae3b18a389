/*
 * Serves an ExoPlayer DataSource from a file stored with Jetpack Security's EncryptedFile,
 * decrypting as the player reads. open() builds the EncryptedFile from the URI's path and the key
 * alias, opens a decrypting stream and skips to the requested position. read() pulls plaintext
 * from that stream and close() releases it. open() must come before getUri() and read(), because
 * the URI is lateinit and the stream starts null.
 */
package com.fenvotor.saltim.attachments

import android.net.Uri
import androidx.security.crypto.EncryptedFile
import com.fenvotor.saltim.SaltIMApplication
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Collections

class EncryptedDataSource(private val key:String) : DataSource {

    private var inputStream: InputStream? = null
    private lateinit var uri: Uri

    override fun getUri(): Uri = uri

    override fun getResponseHeaders(): Map<String, List<String>> = Collections.emptyMap()

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        return when (readLength) {
            0 -> 0
            else -> inputStream?.read(buffer, offset, readLength)?:0
        }
    }

    override fun addTransferListener(transferListener: TransferListener) {}

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        try {
            val encryptedFile = EncryptedFile.Builder(
                File(uri.path!!),
                SaltIMApplication.getInstance().applicationContext,
                key,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()

            inputStream = encryptedFile.openFileInput()
            var toSkip = dataSpec.position
            while (toSkip > 0) {
                // skip() may skip fewer bytes than asked, so the loop repeats; 0 or less is
                // treated as the end, e.g. position 10000 in 4000 bytes of plaintext ends in
                // EOFException.
                val skipped = inputStream!!.skip(toSkip)
                if (skipped <= 0) throw EOFException()
                toSkip -= skipped
            }
        } catch (e: Exception) {
            // Any failure, including a URI without a path, reaches the player as IOException.
            throw IOException(e)
        }

        // The length is echoed from the request, not measured from the file.
        return dataSpec.length;
    }

    override fun close() {
        inputStream?.close()
    }
}
