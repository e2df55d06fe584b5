/*
 * Builds an in-memory index of one git revision's tree by running git ls-tree once, lazily, on the
 * first query, and answers directory listings and per-file metadata from that index. Each public
 * query calls ensureBuilt, which runs build under a mutex on the IO dispatcher. build streams
 * stdout through consume, which splits records on NUL bytes, decodes them as strict UTF-8 and
 * passes them to consumeRecord, which fills dirNodes, symlinkPaths and largeFilePaths. release and
 * close drop state without resetting built, so later queries return empty results rather than
 * rebuilding.
 */
package ai.grazie.code.indexing.vcs.ce.backport

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Reads the file tree of a git revision (commit, tag, branch, SHA)
 * using `git ls-tree -r -t -l -z`, keeping only bounded ls-tree metadata in
 * memory.
 *
 * The backport uses one ls-tree session per revision tree. A failure is
 * reported when ls-tree exits with a non-zero status.
 */
@Suppress("BlockingMethodInNonBlockingContext")
class GitRevisionTree(private val projectDir: Path, private val revision: String) : AutoCloseable {
    /** Per-directory listing of subdirectories and files with their metadata. */
    private class DirNode {
        /**
         * Holds both tree entries and submodules, in the order ls-tree emits them.
         */
        val subdirNames = ArrayList<String>()
        val fileNames = ArrayList<String>()

        // Per-file metadata, indexed by file name within this directory.
        // Populated from ls-tree output, queried lazily.
        val fileBlobShas = HashMap<String, String>()
        /**
         * Sizes come from the -l column of ls-tree.
         */
        val fileSizes = HashMap<String, Long>()
    }

    /**
     * Keyed by the parent path relative to the repository root, with no trailing slash and "" for
     * the root; "src/main/A.kt" lands in the node for "src/main".
     */
    private val dirNodes = HashMap<String, DirNode>()
    /**
     * Full relative paths of blobs whose mode is 120000.
     */
    private val symlinkPaths = HashSet<String>()
    /**
     * Full relative paths of blobs larger than 10 MiB (10485760 bytes).
     */
    private val largeFilePaths = HashSet<String>()

    // Cache state. The git process stream is NUL delimited; metadata stores bounded
    // per-directory names and scalar maps only.

    @Volatile
    private var built = false
    private val buildMutex = Mutex()

    /**
     * The first check skips the mutex once built. The check inside the lock stops a caller that
     * waited on the lock from running build a second time.
     */
    private suspend fun ensureBuilt() {
        if (built) return
        buildMutex.withLock {
            if (built) return
            build()
            // If build throws, built stays false → next call retries
            built = true
        }
    }

    private suspend fun build() {
        withContext(Dispatchers.IO) {
            // Starts from empty maps, so a rebuild never appends to entries left over from an
            // earlier pass.
            clearState()

            val process = ProcessBuilder(
                "git", "ls-tree", "-r", "-t", "-l", "-z", revision
            ).directory(projectDir.toFile()).redirectErrorStream(false).start()

            // Drains stderr concurrently so git cannot stall on a full stderr pipe while stdout is
            // still being read.
            val stderrDeferred = async {
                process.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }

            try {
                process.inputStream.buffered().use { consume(it) }

                // Runs only after stdout reaches end of stream, so the exit code covers the whole
                // listing that was just parsed.
                val exitCode = process.waitFor()
                val stderr = stderrDeferred.await().trim()
                if (exitCode != 0) {
                    throw IllegalStateException(
                        "git ls-tree exited with code $exitCode for revision $revision in $projectDir${if (stderr.isNotEmpty()) ": $stderr" else ""}",
                    )
                }

                // The lists are handed out directly by the queries and are never grown after this
                // point, so the spare capacity is released.
                for (node in dirNodes.values) {
                    node.subdirNames.trimToSize()
                    node.fileNames.trimToSize()
                }
            } catch (e: Throwable) {
                // Discards a partial tree, so the next ensureBuilt call starts again from empty
                // state.
                clearState()
                throw e
            } finally {
                // Stops git when parsing threw before git had exited.
                if (process.isAlive) {
                    process.destroyForcibly()
                }
            }
        }
    }

    private fun consume(input: InputStream) {
        val buffer = ByteArray(INPUT_BUFFER_SIZE)
        // Collects a record's bytes across reads, so a path split between two 8192-byte chunks is
        // joined before it is decoded.
        val record = ByteArrayOutputStream(INITIAL_RECORD_CAPACITY)
        val utf8Decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)

        while (true) {
            val read = input.read(buffer)
            if (read < 0) break

            var start = 0
            for (i in 0 until read) {
                if (buffer[i] != NUL_BYTE) continue

                // Appends the bytes from start up to the NUL, without the NUL itself.
                record.write(buffer, start, i - start)
                consumeBufferedRecord(record, utf8Decoder)
                start = i + 1
            }

            if (start < read) {
                record.write(buffer, start, read - start)
            }
        }

        // With -z every record ends in NUL, so leftover bytes mean the output was cut off.
        if (record.size() != 0) {
            throw IllegalStateException("git ls-tree returned an unterminated NUL-delimited record for revision $revision in $projectDir")
        }
    }

    private fun consumeBufferedRecord(record: ByteArrayOutputStream, utf8Decoder: java.nio.charset.CharsetDecoder) {
        // Two NULs in a row produce an empty record, which is skipped.
        if (record.size() == 0) return
        val line = try {
            // Because the decoder is set to REPORT, invalid bytes throw here instead of being
            // replaced.
            utf8Decoder.decode(ByteBuffer.wrap(record.toByteArray())).toString()
        } catch (error: CharacterCodingException) {
            throw IllegalStateException("git ls-tree returned pathname bytes that are not valid UTF-8 for revision $revision in $projectDir", error)
        }
        record.reset()
        consumeRecord(line)
    }

    /**
     * A record has the form "mode type object size<TAB>path", and the size is space-padded. For
     * "100644 blob abc123    1234\tsrc/A.kt" the parse gives mode 100644, type blob, blobSha
     * abc123, sizeText "1234", parentPath "src" and name "A.kt".
     */
    private fun consumeRecord(line: String) {
        if (line.isEmpty()) return

        val tabIndex = line.indexOf('\t')
        if (tabIndex <= 0) throw IllegalStateException("Malformed git ls-tree record: missing metadata/path separator")

        val meta = line.substring(0, tabIndex)
        val path = line.substring(tabIndex + 1)
        if (path.isEmpty()) throw IllegalStateException("Malformed git ls-tree record: empty path")

        val firstSpace = meta.indexOf(' ')
        val secondSpace = if (firstSpace >= 0) meta.indexOf(' ', firstSpace + 1) else -1
        if (firstSpace <= 0 || secondSpace <= firstSpace) {
            throw IllegalStateException("Malformed git ls-tree record: incomplete mode/type fields")
        }

        val objectStart = secondSpace + 1
        val objectEnd = meta.indexOf(' ', objectStart)
        if (objectEnd <= objectStart) throw IllegalStateException("Malformed git ls-tree record: incomplete object ID field")

        val mode = meta.substring(0, firstSpace)
        val type = meta.substring(firstSpace + 1, secondSpace)
        val blobSha = meta.substring(objectStart, objectEnd)
        // The size is trimmed to remove the padding; for trees it is "-", which is never parsed.
        val sizeText = meta.substring(objectEnd + 1).trim()

        // A root entry such as "README" yields parentPath "" and name "README".
        val parentPath = path.substringBeforeLast('/', "")
        val name = path.substringAfterLast('/')
        if (name.isEmpty()) throw IllegalStateException("Malformed git ls-tree record: path has an empty leaf name")
        when {
            // Submodules are listed as subdirectories, but ls-tree does not descend into them, so
            // no node is created for their contents. Entries of any other type fall through and
            // are ignored.
            type == TREE || mode == SUBMODULE_MODE -> {
                dirNodes.getOrPut(parentPath) { DirNode() }.subdirNames.add(name)
            }

            type == BLOB -> {
                val size = sizeText.toLongOrNull()
                    ?: throw IllegalStateException("Malformed git ls-tree blob record: invalid size '$sizeText' for '$path'")
                val node = dirNodes.getOrPut(parentPath) { DirNode() }
                node.fileNames.add(name)
                node.fileBlobShas[name] = blobSha
                node.fileSizes[name] = size
                if (mode == SYMLINK_MODE) {
                    symlinkPaths.add(path)
                }
                if (size > 10 * 1024 * 1024) {
                    largeFilePaths.add(path)
                }
            }
        }
    }

    suspend fun filesInDir(relativeDir: String): List<String> {
        ensureBuilt()
        // Returns the stored list itself; an unknown directory gives an empty list.
        return dirNodes[relativeDir]?.fileNames ?: emptyList()
    }

    suspend fun subdirsInDir(relativeDir: String): List<String> {
        ensureBuilt()
        return dirNodes[relativeDir]?.subdirNames ?: emptyList()
    }

    suspend fun isSymlink(relativePath: String): Boolean {
        ensureBuilt()
        return symlinkPaths.contains(relativePath)
    }

    suspend fun isLarge(relativePath: String): Boolean {
        ensureBuilt()
        return largeFilePaths.contains(relativePath)
    }

    /** Returns the blob SHA for a file, or null if not a file in this revision. */
    suspend fun blobSha(relativePath: String): String? {
        ensureBuilt()
        // Splits the path the same way consumeRecord does, so "a/b/c.txt" looks up node "a/b" and
        // name "c.txt".
        val parentPath = relativePath.substringBeforeLast('/', "")
        val name = relativePath.substringAfterLast('/')
        return dirNodes[parentPath]?.fileBlobShas?.get(name)
    }

    /** Returns the file size in bytes, or null if not a file in this revision. */
    suspend fun fileSize(relativePath: String): Long? {
        ensureBuilt()
        val parentPath = relativePath.substringBeforeLast('/', "")
        val name = relativePath.substringAfterLast('/')
        return dirNodes[parentPath]?.fileSizes?.get(name)
    }

    /**
     * Does not wait for the build. After release, files, subdirectories, SHAs and sizes under that
     * directory read as absent, while the symlink and large-file sets keep their entries.
     */
    fun release(relativeDir: String) {
        dirNodes.remove(relativeDir)
    }

    override fun close() {
        clearState()
    }

    /**
     * Leaves built as it is.
     */
    private fun clearState() {
        dirNodes.clear()
        symlinkPaths.clear()
        largeFilePaths.clear()
    }

    companion object {
        private const val TREE = "tree"
        private const val BLOB = "blob"
        /**
         * Git mode for a submodule (gitlink) entry.
         */
        private const val SUBMODULE_MODE = "160000"
        /**
         * Git mode for a symbolic link.
         */
        private const val SYMLINK_MODE = "120000"
        private const val INPUT_BUFFER_SIZE = 8192
        private const val INITIAL_RECORD_CAPACITY = 256
        private const val NUL_BYTE: Byte = 0
    }
}
