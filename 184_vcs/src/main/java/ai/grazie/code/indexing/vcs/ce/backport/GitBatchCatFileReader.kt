package ai.grazie.code.indexing.vcs.ce.backport

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitBatchReader
import ai.grazie.code.indexing.ce.model.EmbGitBatchResult
import ai.grazie.code.indexing.ce.model.EmbGitBatchResultBytes
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.InputStream
import java.io.OutputStreamWriter
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persistent git batch processor for file size and content queries.
 * 
 * Uses git cat-file --batch to maintain a persistent process that can respond
 * to multiple file queries.
 */
class GitBatchCatFileReader(
    private val projectDir: Path,
    private val revision: String,
    private val gitProviders: EmbGitProviders<Path>,
    private val fileSystemProvider: EmbFileSystemProvider<Path>
) : EmbGitBatchReader {

  private val mutex = Mutex()

  // Process, streams, and flags are mutable and recreated after recoveries
  val command: List<String> = listOf("git", "cat-file", "--batch")
  private lateinit var process: Process
  private lateinit var stdin: BufferedWriter
  private lateinit var stdout: InputStream

  private var isStopped = false
  private var consecutiveErrors = 0
  private var useFallback = false

  companion object {
    private val logger = KotlinLogging.logger {}
    private const val MAX_CONSECUTIVE_ERRORS = 3
  }

  init {
    // Initialize process and streams
    process = ProcessBuilder(command)
      .directory(projectDir.toFile())
      .redirectErrorStream(false)
      .start()
    stdin = BufferedWriter(OutputStreamWriter(process.outputStream, Charsets.UTF_8), 8 * 1024)
    stdout = BufferedInputStream(process.inputStream)
    // The process and streams are already set above, so this call only resets the error counter.
    startProcess(recreateProcess = false)
  }

  private fun startProcess(recreateProcess: Boolean = true) {
    try {
      if (recreateProcess) {
        // Stop any existing process and (re)create streams
        stopProcess()
        process = ProcessBuilder(command)
          .directory(projectDir.toFile())
          .redirectErrorStream(false)
          .start()
        stdin = BufferedWriter(OutputStreamWriter(process.outputStream, Charsets.UTF_8), 8 * 1024)
        stdout = BufferedInputStream(process.inputStream)
      }

      consecutiveErrors = 0
    } catch (e: Exception) {
      logger.warn { "Failed to start git cat-file --batch process: ${e.message}" }
      throw e
    }
  }

  private fun stopProcess() {
    closeQuietly { stdin.close() }
    closeQuietly { stdout.close() }
    closeQuietly { process.destroy() }
  }

  private fun closeQuietly(block: () -> Unit) {
    try {
      block()
    } catch (_: Throwable) {
      // ignore
    }
  }

  /** Verifies the process is alive. */
  private fun isProcessAlive(): Boolean {
    return process.isAlive
  }

  private fun tryRecoverProcess(): Boolean {
    // Once close() has run, nothing restarts the process.
    if (isStopped) return false
    return try {
      logger.info { "Attempting to recover git cat-file batch process" }
      startProcess()
      true
    } catch (e: Exception) {
      logger.warn { "Failed to recover batch process: ${e.message}" }
      false
    }
  }

  /**
   * Reads a single line from the input stream using bytes, splitting on LF (\n).
   * This avoids UTF-8 decoding issues; a line ending with CR will keep the CR.
   */
  private fun readLineBytes(input: InputStream): String? {
    // Bytes are collected first and decoded once, so a multi-byte UTF-8 character is never split.
    val buf = mutableListOf<Byte>()
    while (true) {
      val b = input.read()
      if (b == -1) {
        // A partial last line is still returned; null means EOF with nothing read.
        return if (buf.isEmpty()) null else String(buf.toByteArray(), Charsets.UTF_8)
      }
      if (b == '\n'.code) {
        return String(buf.toByteArray(), Charsets.UTF_8)
      }
      buf.add(b.toByte())
    }
  }

  /** Ensure process is alive; attempts recovery once if it died. */
  private fun ensureProcessReady(): Boolean {
    if (!isProcessAlive()) {
      logger.warn { "Batch process died, attempting recovery" }
      if (!tryRecoverProcess()) {
        consecutiveErrors++
        return false
      }
    }
    return true
  }

  /** Sends a cat-file query for the given relative path. */
  private fun sendQuery(relativePath: String) {
    val query = "$revision:$relativePath"
    stdin.write("$query\n")
    stdin.flush()
  }

  /**
   * Reads and validates the header line. Returns the size if the object exists,
   * or null if missing. Marks success on header parse/validate.
   */
  private fun readHeader(relativePath: String): Pair<Long, Boolean>? {
    val header = readLineBytes(stdout)
    if (header == null) {
      consecutiveErrors++
      logger.warn { "Failed to read header for $relativePath, errors: $consecutiveErrors" }
      return null
    }

    // git emits "<query> missing" if the object doesn't exist
    val trimmedHeader = header.trim()
    // Trimming also drops a trailing CR that readLineBytes keeps, so the text matches git's
    // "<query> missing" reply exactly.
    if (trimmedHeader == "$revision:$relativePath missing") {
      consecutiveErrors = 0 // valid response even if missing
      return null
    }

    // A found object's header is "<oid> <type> <size>", so "abc123 blob 42" gives a size of 42.
    val parts = trimmedHeader.split(Regex("\\s+"))
    if (parts.size < 3) {
      consecutiveErrors++
      logger.warn { "Invalid header format for $relativePath: $header" }
      return null
    }

    val objSize = parts[2].toLongOrNull()
    if (objSize == null) {
      consecutiveErrors++
      logger.warn { "Invalid size in header for $relativePath: $header" }
      return null
    }

    consecutiveErrors = 0 // good header
    return objSize to true
  }

  /** Skips remaining content bytes and consumes trailing newline when size exceeds limit. */
  private fun skipContent(size: Long) {
    var remaining = size
    val buffer = ByteArray(8192)
    // Stopping early at EOF lets readNewline throw, which then goes through handleError.
    while (remaining > 0) {
      val toRead = minOf(remaining, buffer.size.toLong()).toInt()
      val n = stdout.read(buffer, 0, toRead)
      if (n == -1) break
      remaining -= n
    }
    // consume trailing \n
    readNewline()
  }

  /** Reads raw content bytes of the given size and consumes trailing newline.
   * Returns null when a truncated payload is detected. */
  private fun readContent(relativePath: String, size: Long): ByteArray? {
    val contentBytes = ByteArray(size.toInt())
    var totalRead = 0
    while (totalRead < size) {
      val read = stdout.read(contentBytes, totalRead, (size - totalRead).toInt())
      if (read == -1) break
      totalRead += read
    }
    // consume trailing \n
    readNewline()

    // A truncated read gives null content, not an exception, so the caller still returns the
    // header's size.
    return if (totalRead == size.toInt()) {
      contentBytes
    } else {
      consecutiveErrors++
      logger.warn { "Incomplete read for $relativePath: expected $size bytes, got $totalRead" }
      null
    }
  }

  /**
   * After payload, Git cat-file streams a trailing LF. Consume it or fail fast.
   */
  private fun readNewline() {
    val b = stdout.read()
    if (b == '\n'.code) return
    // The counter rises once, in handleError, when the IOException reaches queryUnderLock.
    when (b) {
      -1 -> throw java.io.IOException("EOF while consuming trailing newline")
      '\r'.code -> throw java.io.IOException("Unexpected CR as trailing delimiter (expected LF)")
      else -> throw java.io.IOException("Expected trailing LF after content, got byte=$b (0x${b.toString(16)})")
    }
  }

  /** Handles error bookkeeping and decides if fallback should be used. */
  private fun handleError(relativePath: String, error: Exception): Boolean {
    consecutiveErrors++
    logger.warn { "Failed to query $relativePath: ${error.message}, errors: $consecutiveErrors" }
    if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
      logger.error { "Too many consecutive errors, switching to fallback mode" }
      // Fallback mode is sticky: nothing shown ever sets useFallback back to false.
      useFallback = true
      return true
    }
    return false
  }

  /**
   * Fallback method using the git providers directly.
   */
  private suspend fun getSizeAndContentFallback(relativePath: String, maxSize: Long): EmbGitBatchResultBytes? {
    return try {
      val size = gitProviders.fileSize(projectDir, revision, relativePath) ?: return null
      if (size > maxSize) {
        return EmbGitBatchResultBytes(size, null)
      }
      
      val normalizedPath = fileSystemProvider.normalizedRelativePath(relativePath)
      val content = gitProviders.getContentsAtRevision(projectDir, revision, normalizedPath)
      // Fallback bytes come from re-encoding the returned String as UTF-8, and this path does no
      // LFS pointer check.
      val bytesContent = content?.toByteArray(Charsets.UTF_8)
      EmbGitBatchResultBytes(size, bytesContent)
    } catch (e: Exception) {
      logger.error { "Fallback query failed for $relativePath: ${e.message}" }
      null
    }
  }


  override suspend fun getSizeAndContent(relativePath: String, maxSize: Long): EmbGitBatchResult? {
    val bytesResult = getSizeAndContentBytes(relativePath, maxSize)
    return bytesResult?.let {
      val contentString = it.content?.let { bytes -> String(bytes, Charsets.UTF_8) }
      EmbGitBatchResult(it.size, contentString)
    }
  }

  override suspend fun getSizeAndContentBytes(relativePath: String, maxSize: Long): EmbGitBatchResultBytes? {
    // All queries share one process and its stdin/stdout, so the mutex keeps each request/response
    // pair whole; an interleaved second query would read the first one's header or payload.
    return mutex.withLock {
      if (isStopped) return null

      if (useFallback) {
        return getSizeAndContentFallback(relativePath, maxSize)
      }

      // The reads below block on the child process, so they run on the IO dispatcher while the
      // lock is held.
      return withContext(Dispatchers.IO) {
        queryUnderLock(relativePath, maxSize, retryAfterRecovery = true)
      }
    }
  }

  /**
   * Executes a single query under the mutex/IO context, with one recovery attempt.
   */
  private suspend fun queryUnderLock(
    relativePath: String,
    maxSize: Long,
    retryAfterRecovery: Boolean
  ): EmbGitBatchResultBytes? {
    // A dead process whose restart fails adds one error per call, so after three such calls every
    // later request goes to the providers.
    if (!ensureProcessReady()) {
      return if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
        useFallback = true
        getSizeAndContentFallback(relativePath, maxSize)
      } else {
        null
      }
    }

    return try {
      sendQuery(relativePath)
      val header = readHeader(relativePath)
      // This branch relies on readHeader setting consecutiveErrors to 0 for a "missing" reply and
      // raising it for every protocol failure.
      if (header == null) {
        // Two cases reach here:
        // 1) File missing at revision (valid): no error recorded
        // 2) Protocol/parse error: consecutiveErrors++
        return if (consecutiveErrors == 0) {
          // File doesn't exist, return null (not an error)
          null
        } else {
          // Real error occurred: one recovery (restart) + retry
          if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
            useFallback = true
            return getSizeAndContentFallback(relativePath, maxSize)
          }
          if (retryAfterRecovery && tryRecoverProcess()) {
            // Passing false allows at most one restart-and-retry per call, so a process that keeps
            // failing cannot recurse without end.
            return queryUnderLock(relativePath, maxSize, retryAfterRecovery = false)
          }
          null
        }
      }

      // The second value from readHeader is always true and is not needed here.
      val (size, _) = header
      if (size > maxSize) {
        // The payload must still be drained; otherwise its bytes would be read as the next query's
        // header.
        skipContent(size)
        return EmbGitBatchResultBytes(size, null)
      }

      val contentBytes = readContent(relativePath, size)
      // An LFS pointer stands in for the real file, so only the size is reported and the pointer
      // text is dropped.
      if (checkIfLfsContent(contentBytes)) {
        return EmbGitBatchResultBytes(size, null)
      }
      return EmbGitBatchResultBytes(size, contentBytes)
    } catch (e: Exception) {
      // Any truncated payload/IO error ends here
      val shouldFallback = handleError(relativePath, e)
      if (!shouldFallback) return null

      // Fallback on recurring errors
      return getSizeAndContentFallback(relativePath, maxSize)
    }
  }

  /**
   * LFS pointer files begin with this version line.
   */
  private val LFS_V1_PREFIX = "version https://git-lfs.github.com/spec/v1".toByteArray(Charsets.UTF_8)

  // Detects Git LFS pointer content, skipping a UTF-8 BOM if present
  private fun checkIfLfsContent(content: ByteArray?): Boolean {
    if (content == null || content.isEmpty()) return false

    var offset = 0
    // UTF-8 BOM: EF BB BF
    if (content.size >= 3 &&
      (content[0] == 0xEF.toByte() && content[1] == 0xBB.toByte() && content[2] == 0xBF.toByte())
    ) {
      offset = 3
    }

    // Ensure we have at least LFS v1 prefix worth of bytes after offset
    if (content.size - offset < LFS_V1_PREFIX.size) return false

    // Byte-wise compare to avoid UTF-8 decoding (handles invalid sequences gracefully)
    for (i in LFS_V1_PREFIX.indices) {
      if (content[offset + i] != LFS_V1_PREFIX[i]) return false
    }

    return true
  }

  override suspend fun getSize(relativePath: String): Long? {
    // Delegate to the unified method
    val bytesResult = getSizeAndContentBytes(relativePath, 0L)
    return bytesResult?.size
  }

  override fun close() {
    try {
      isStopped = true
      stopProcess()
    } catch (e: Exception) {
      logger.warn { "Error closing batch reader: ${e.message}" }
    }
  }
}
