/*
 * Reads a file's size and content at one fixed revision through a long-lived `git cat-file
 * --batch` process, writing a `revision:path` query to its stdin and parsing the header line and
 * raw bytes that come back on stdout. Public calls take a mutex, so only one coroutine at a time
 * uses the process streams and the error counters. Each well-formed answer resets a
 * consecutive-error counter. A failed read may restart the process and retry once, and three
 * consecutive errors switch the reader permanently to per-file queries through gitProviders.
 * Content larger than maxSize, or that looks like a Git LFS pointer, comes back with its size but
 * null content.
 */
package ai.grazie.code.indexing.vcs.ce.backport

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitBatchReader
import ai.grazie.code.indexing.ce.model.EmbGitBatchResult
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Implementation of EmbGitBatchReader using git cat-file --batch
 */
class GitBatchCatFileReader(
    private val projectDir: Path,
    private val revision: String,
    private val gitProviders: EmbGitProviders<Path>,
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
) : EmbGitBatchReader {
    /**
     * A query and its answer must be written and read as one unit; if two callers interleaved, one
     * would read the other's header and the stream would fall out of step.
     */
    private val mutex = Mutex() // for thread-safe access to the pipe and state

    private var process: Process
    private var stdin: BufferedWriter
    private var stdout: InputStream

    private val command = listOf("git", "cat-file", "--batch")
    private var isStopped = false
    /**
     * Counts failures since the last well-formed answer; a normal header or a "missing" answer
     * resets it to 0, and reaching 3 sets useFallback.
     */
    private var consecutiveErrors = 0
    /**
     * Once true, no code in this class sets it back to false, so every later call goes through
     * getSizeAndContentFallback.
     */
    private var useFallback = false

    init {
        process = ProcessBuilder(command).directory(projectDir.toFile()).redirectErrorStream(false).start()
        stdin = BufferedWriter(OutputStreamWriter(process.outputStream, Charsets.UTF_8), 8192)
        stdout = process.inputStream
        // The process already exists at this point, so passing false only resets the error
        // counter.
        startProcess(recreateProcess = false)
    }

    /**
     * With recreateProcess true, the old streams are closed and the old process destroyed before a
     * new one starts; a start failure is logged and rethrown to the caller.
     */
    private fun startProcess(recreateProcess: Boolean = true) {
        try {
            if (recreateProcess) {
                stopProcess()
                process = ProcessBuilder(command)
                    .directory(projectDir.toFile())
                    .redirectErrorStream(false)
                    .start()
                stdin = process.outputStream.bufferedWriter()
                stdout = process.inputStream
            }
            consecutiveErrors = 0
        } catch (e: Exception) {
            logger.warn { "Failed to start git cat-file --batch process: ${e.message}" }
            throw e
        }
    }

    /**
     * Each step swallows its own failure, so a stream that fails to close does not stop the
     * process from being destroyed.
     */
    private fun stopProcess() {
        try {
            stdin.close()
        } catch (_: Throwable) {}
        try {
            stdout.close()
        } catch (_: Throwable) {}
        try {
            process.destroy()
        } catch (_: Throwable) {}
    }

    private fun isProcessAlive(): Boolean {
        return process.isAlive
    }

    private fun tryRecoverProcess(): Boolean {
        // After close() nothing may restart the process, so recovery reports failure instead.
        if (isStopped) return false
        
        return try {
            logger.info { "Attempting to recover git cat-file batch process" }
            startProcess(recreateProcess = true)
            true
        } catch (e: Exception) {
            logger.warn { "Failed to recover batch process: ${e.message}" }
            false
        }
    }

    /**
     * Reads one byte at a time so nothing past the LF is consumed; the object bytes that follow
     * the header stay in stdout for readContent or skipContent. Returns null only at EOF with no
     * bytes read, and returns a partial line if EOF comes mid-line.
     */
    private fun readLineBytes(input: InputStream): String? {
        val bytes = mutableListOf<Byte>()
        while (true) {
            val b = input.read()
            if (b == -1) return if (bytes.isEmpty()) null else String(bytes.toByteArray(), Charsets.UTF_8)
            if (b == '\n'.code) return String(bytes.toByteArray(), Charsets.UTF_8)
            bytes.add(b.toByte())
        }
    }

    private fun ensureProcessReady(): Boolean {
        if (!isProcessAlive()) {
            logger.warn { "Batch process died, attempting recovery" }
            if (!tryRecoverProcess()) {
                // A failed restart counts as an error, so repeated deaths push the counter toward
                // the fallback threshold.
                consecutiveErrors++
                return false
            }
        }
        return true
    }

    private fun sendQuery(relativePath: String) {
        val query = "$revision:$relativePath"
        stdin.write("$query\n")
        // Without the flush the query could stay in the writer's buffer while readHeader blocks
        // waiting for an answer.
        stdin.flush()
    }

    /**
     * Expects "<id> <type> <size>" or "<name> missing". For example, "a1b2 blob 42" splits into
     * three parts and yields (42, true); the second element is always true.
     */
    private fun readHeader(relativePath: String): Pair<Long, Boolean>? {
        val header = readLineBytes(stdout) ?: run {
            consecutiveErrors++
            logger.warn {"Failed to read header for $relativePath, errors: $consecutiveErrors"}
            return null
        }
        val parts = header.trim().split(Regex("\\s+"))
        if (parts.size == 2 && parts[1] == "missing") {
            // not found
            consecutiveErrors = 0
            return null
        }
        if (parts.size < 3) {
            consecutiveErrors++
            logger.warn {"Invalid header format for $relativePath: $header"}
            return null
        }

        val size = parts[2].toLongOrNull()
        if (size == null) {
            consecutiveErrors++
            logger.warn {"Invalid size in header for $relativePath: $header"}
            return null
        }

        consecutiveErrors = 0
        return size to true
    }

    /**
     * Consumes exactly size bytes plus the trailing LF so the next header starts where it should.
     * For size 20000 it reads chunks of 8192, 8192 and 3616; on early EOF, readNewline then
     * throws.
     */
    private fun skipContent(size: Long) {
        var remaining = size
        val buffer = ByteArray(8192)
        while (remaining > 0) {
            val toSkip = minOf(remaining, buffer.size.toLong()).toInt()
            val n = stdout.read(buffer, 0, toSkip)
            if (n == -1) break
            remaining -= n.toLong()
        }
        readNewline()
    }

    private fun readContent(relativePath: String, size: Long): String? {
        val contentBytes = ByteArray(size.toInt())
        var totalRead = 0

        while (totalRead < size) {
            val read = stdout?.read(contentBytes, totalRead, (size - totalRead).toInt()) ?: break
            if (read == -1) break
            totalRead += read
        }

        // The LF separator is consumed before the length check so the stream stays aligned even
        // when the content is discarded.
        readNewline()

        return if (totalRead == size.toInt()) {
            String(contentBytes, Charsets.UTF_8)
        } else {
            consecutiveErrors++
            logger.warn {"Incomplete read for $relativePath: expected $size bytes, got $totalRead"}
            null
        }
    }

    /**
     * git writes one LF after every object body. Any other byte, or EOF, means the stream is out
     * of step, and the IOException is handled by queryBatch's catch.
     */
    private fun readNewline() {
        when (val b = stdout.read()) {
            '\n'.code -> return
            -1 -> {
                throw IOException("EOF while consuming trailing newline")
            }
            '\r'.code -> {
                throw IOException("Unexpected CR as trailing delimiter (expected LF)")
            }
            else -> {
                throw IOException("Expected trailing LF after content, got byte=$b (0x${b.toString(16)})")
            }
        }
    }

    private fun handleError(relativePath: String, error: Exception): Boolean {
        consecutiveErrors++
        logger.warn {"Failed to query $relativePath: ${error.message}, errors: $consecutiveErrors"}

        // Returns true on the third consecutive error so the caller switches to the fallback for
        // the current request as well.
        if (consecutiveErrors >= 3) {
            logger.error {"Too many consecutive errors, switching to fallback mode"}
            useFallback = true
            return true
        }

        return false
    }

    private suspend fun getSizeAndContentFallback(
        relativePath: String,
        maxSize: Long
    ): EmbGitBatchResult? {
        return try {
            val size = gitProviders.fileSize(projectDir, revision, relativePath)
            if (size == null) return null
            // Oversized files skip the content fetch entirely; only the size is reported.
            if (size > maxSize) {
                // Too large, return size and null content
                EmbGitBatchResult(size, null)
            } else {
                // Normalize once and use normalized path for content fetch
                val normalizedPath = fileSystemProvider.normalizedRelativePath(relativePath)
                val content = gitProviders.getContentsAtRevision(projectDir, revision, normalizedPath)
                EmbGitBatchResult(size, content)
            }
        } catch (e: Exception) {
            logger.error {"Fallback query failed for $relativePath: ${e.message}"}
            null
        }
    }

    override suspend fun getSizeAndContent(relativePath: String, maxSize: Long): EmbGitBatchResult? = mutex.withLock {
        // After close() every call returns null, with no process or fallback access.
        if (isStopped) return@withLock null

        if (useFallback) {
            return@withLock getSizeAndContentFallback(relativePath, maxSize)
        }

        return@withLock queryBatch(relativePath, maxSize, allowRetry = true)
    }

    // Must be called while holding the mutex
    private suspend fun queryBatch(relativePath: String, maxSize: Long, allowRetry: Boolean): EmbGitBatchResult? =
        withContext(Dispatchers.IO) {
            if (!ensureProcessReady()) {
                // A dead, unrecoverable process uses the fallback only once the streak reaches 3;
                // before that the call simply returns null.
                return@withContext if (consecutiveErrors >= 3) {
                    useFallback = true
                    getSizeAndContentFallback(relativePath, maxSize)
                } else {
                    null
                }
            }

            try {
                sendQuery(relativePath)

                val header = readHeader(relativePath)
                if (header != null) {
                    val (size, _) = header
                    if (size > maxSize) {
                        // The unwanted bytes must still be drained, or the next query would read
                        // them as its header.
                        skipContent(size)
                        return@withContext EmbGitBatchResult(size, null)
                    } else {
                        val content = readContent(relativePath, size)
                        // For an LFS pointer, the size reported is the pointer file's size, not
                        // the real object's, and the content is dropped.
                        if (checkIfLfsContent(content)) {
                            return@withContext EmbGitBatchResult(size, null)
                        } else {
                            return@withContext EmbGitBatchResult(size, content)
                        }
                    }
                }

                // A null header with a zero counter can only come from a "missing" answer, so
                // there is nothing to retry.
                if (consecutiveErrors == 0) {
                    return@withContext null
                }

                if (consecutiveErrors >= 3) {
                    useFallback = true
                    return@withContext getSizeAndContentFallback(relativePath, maxSize)
                }

                // Try to recover and retry once
                if (!allowRetry || !tryRecoverProcess()) {
                    return@withContext null
                }

                // Retry after recovery
                return@withContext queryBatch(relativePath, maxSize, allowRetry = false)

            } catch (e: Exception) {
                // Catches write failures and the IOExceptions from readNewline; below three errors
                // the caller just gets null.
                val shouldFallback = handleError(relativePath, e)
                if (shouldFallback) {
                    return@withContext getSizeAndContentFallback(relativePath, maxSize)
                } else {
                    return@withContext null
                }
            }
        }

    private fun checkIfLfsContent(content: String?): Boolean {
        if (content.isNullOrEmpty()) return false
        // remove BOM if present at the beginning of the string
        val normalized = if (content[0] == '\uFEFF') content.substring(1) else content
        return normalized.startsWith("version https://git-lfs.github.com/spec/v1")
    }

    override suspend fun getSize(relativePath: String): Long? {
        // With maxSize 0, any object with a non-zero size has its content skipped rather than
        // read; a zero-byte object goes through readContent with an empty array, and only its size
        // is returned.
        return getSizeAndContent(relativePath, 0L)?.size
    }

    override fun close() {
        try {
            // isStopped is set before the process is torn down, so tryRecoverProcess will not
            // start a new one afterwards.
            isStopped = true
            stopProcess()
        } catch (e: Exception) {
            logger.warn {"Error closing batch reader: ${e.message}"}
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
