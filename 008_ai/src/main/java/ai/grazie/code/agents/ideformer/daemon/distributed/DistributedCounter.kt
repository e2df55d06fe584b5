/*
 * Keeps a Long counter in a file so that several coroutines and processes can share it. Every
 * public operation runs through withFileLock, which first takes an in-process Mutex keyed by the
 * file's absolute path and then an OS file lock. This makes each read-modify-write atomic. A file
 * shorter than eight bytes counts as having no value yet.
 */
package ai.grazie.code.agents.ideformer.daemon.distributed

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DistributedCounter(
    label: String, dir: Path = Paths.get(System.getProperty("java.io.tmpdir"))
) {

    /**
     * The file is named by label inside dir and is created empty if absent, so a new counter
     * starts with no stored value.
     */
    private val counterFile = run {
        require(dir.exists() && dir.isDirectory()) { "Counter directory does not exist or is not a directory: ${dir.toAbsolutePath()}" }
        File(dir.toFile(), label).apply { if (!exists()) createNewFile() }
    }

    // Runs the action on the IO dispatcher while holding an exclusive lock on the file.
    // An in-process mutex per file serialises callers in this process, since file locks are held per process.
    private suspend fun <T> withFileLock(tempFile: File, action: suspend (RandomAccessFile) -> T): T {
        return withContext(Dispatchers.IO) {
            fileMutexes.getOrPut(tempFile.absolutePath) { Mutex() }.withLock {
                RandomAccessFile(tempFile, "rw").use { raf ->
                    val lock = raf.channel.lock()
                    try {
                        action(raf)
                    } finally {
                        lock.release()
                    }
                }
            }
        }
    }

    private fun setNewValue(file: RandomAccessFile, value: Long) {
        // Rewinding and truncating leaves the file holding exactly one 8-byte big-endian value.
        file.seek(0)
        file.setLength(0)
        file.writeLong(value)
    }

    private fun readValue(file: RandomAccessFile) = file.readLong()

    private fun readValueOrNull(file: RandomAccessFile) = if (file.length() < Long.SIZE_BYTES) null else file.readLong()

    /**
     * On an empty or short file readLong throws EOFException; getOrNull returns null in that case
     * instead.
     */
    suspend fun get(): Long {
        return withFileLock(counterFile, ::readValue)
    }

    suspend fun getOrNull(): Long? {
        return withFileLock(counterFile, ::readValueOrNull)
    }

    suspend fun incrementAndGet(): Long {
        return withFileLock(counterFile) { file ->
            val value = (readValueOrNull(file) ?: 0L) + 1
            setNewValue(file, value)
            value
        }
    }

    suspend fun decrementAndGet(): Long {
        return withFileLock(counterFile) { file ->
            val value = (readValueOrNull(file) ?: 0L) - 1
            setNewValue(file, value)
            value
        }
    }

    suspend fun set(value: Long) {
        withFileLock(counterFile) { file ->
            setNewValue(file, value)
        }
    }

    private companion object {
        /**
         * The map is shared by all instances, so two counters with the same label and directory
         * use one mutex.
         */
        private val fileMutexes = ConcurrentHashMap<String, Mutex>()
    }
}
