package ai.grazie.code.indexing.types.utils

import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Arrays

object HashUtils {
    private const val SHA256 = "SHA-256"
    private const val SHA1 = "SHA-1"

    fun getDigest(): MessageDigest {
        return MessageDigest.getInstance(SHA256)
    }

    /**
     * Git's blob framing: the text "blob <size>", a zero byte, then the content, hashed with
     * SHA-1.
     */
    fun gitBlobSha1(content: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance(SHA1)

        digest.update("blob ${content.size}".toByteArray())
        digest.update(0)
        digest.update(content)

        return digest.digest()
    }

    fun ByteArray.secureHash() = getDigest().digest(this)

    /**
     * Reads the file content and normalizes CR and CRLF line endings to LF
     */
    suspend fun readContentBytes(path: Path, gitLocalFilesProvider: GitLocalFilesProvider<Path>): ByteArray {
        // A missing stream gives empty content, not an error.
        val input = gitLocalFilesProvider.getFileInputStream(path) ?: return ByteArray(0)
        val rawBytes = input.use { it.readBytes() }
        return normalizeLineEndings(rawBytes)
    }

    /**
     * Collapse `CRLF` (`0x0D 0x0A`) → `LF` (`0x0A`), and bare `CR` → `LF`.
     * A run of consecutive `CR`s yields a single `LF`.
     *
     * A lone LF is a no-op; bytes without a CR pass through
     */
    private fun normalizeLineEndings(input: ByteArray): ByteArray {
        // Quickly skip the copy when there's nothing to do
        val hasCr = input.any { it == 0x0D.toByte() }
        if (!hasCr) return input

        // Output never grows, because each CR or CRLF becomes at most one LF, so the input size is
        // enough.
        val out = ByteArray(input.size)
        var o = 0
        var pendingCr = false
        for (b in input) {
            when {
                // An LF after a pending CR ends the CRLF pair with this single LF.
                b == 0x0A.toByte() -> {
                    out[o++] = 0x0A
                    pendingCr = false
                }
                b == 0x0D.toByte() -> {
                    // Defer the LF until the next byte shows whether this is CRLF
                    pendingCr = true
                }
                else -> {
                    if (pendingCr) {
                        out[o++] = 0x0A
                        pendingCr = false
                    }
                    out[o++] = b
                }
            }
        }
        // A trailing CR still needs its LF.
        if (pendingCr) {
            out[o++] = 0x0A
        }
        // When some CRs were dropped, `o` will be < `out.size`, so copy just the written bytes
        return if (o == out.size) out else Arrays.copyOf(out, o)
    }

    @JvmName("hashToString") fun asHashToString(hash: ByteArray): String = hash.asHashToString()
    @JvmName("hashOfString") fun stringHash(value: String): String = value.stringHash()

    fun ByteArray.asHashToString(): String {
        // Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters.
        return this.joinToString("") { "%02x".format(it) }
    }

    fun String.stringHash(): String {
        // Kotlin's toByteArray encodes as UTF-8, so the hash does not depend on the platform
        // charset.
        return this.toByteArray().secureHash().asHashToString()
    }

    val logger: KLogger = KotlinLogging.logger {}
}
