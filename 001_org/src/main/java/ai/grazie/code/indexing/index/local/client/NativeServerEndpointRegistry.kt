/*
 * Records a native server's process id and port in a small key=value state file under a shared
 * directory, next to a lock file and a warning log path. withLock serializes access through an
 * exclusive OS file lock, so read, write and clear calls can run inside it. readEndpoint parses
 * leniently and yields null on any missing or malformed data.
 */
package ai.grazie.code.indexing.index.local.client

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NativeServerEndpointRegistry(private val stateDir: Path) {

    companion object {
        private const val LOCK_FILE_NAME = "embeddings-server.lock"
        private const val STATE_FILE_NAME = "embeddings-server.state"
        private const val WARNING_LOG_NAME = "embeddings-server.warnings.log"
    }

    data class Endpoint(val pid: Long, val port: Int)

    private val lockFile = stateDir.resolve(LOCK_FILE_NAME)
    private val stateFile = stateDir.resolve(STATE_FILE_NAME)

    val warningLog: Path = stateDir.resolve(WARNING_LOG_NAME)

    /** Runs [block] while holding an exclusive lock on the lock file. */
    suspend fun <T> withLock(block: suspend () -> T): T {
        Files.createDirectories(stateDir)
        val channel = withContext(Dispatchers.IO) {
            FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        }
        try {
            // Blocks the coroutine's IO thread until no other process holds the lock.
            val lock = withContext(Dispatchers.IO) { channel.lock() }
            try {
                return block()
            } finally {
                // Runs before the outer finally, so the lock is released before its channel
                // closes.
                withContext(Dispatchers.IO) { lock.release() }
            }
        } finally {
            withContext(Dispatchers.IO) { channel.close() }
        }
    }

    fun readEndpoint(): Endpoint? = if (stateFile.exists() && Files.isRegularFile(stateFile)) {
        runCatching {
            val values = stateFile.readText()
                .lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .mapNotNull { line ->
                    val parts = line.split('=', limit = 2)
                    // limit = 2 keeps any later '=' in the value, lines without '=' are dropped,
                    // and a repeated key keeps its last value after toMap.
                    if (parts.size == 2) parts[0].trim() to parts[1].trim() else null
                }
                .toMap()
            // getValue throws on a missing key and toLong/toInt throw on non-numbers; runCatching
            // turns either into null.
            Endpoint(
                pid = values.getValue("pid").toLong(),
                port = values.getValue("port").toInt(),
            )
        }.getOrNull()
    } else {
        null
    }

    fun writeEndpoint(endpoint: Endpoint) {
        Files.createDirectories(stateDir)
        // Writes the same key=value form that readEndpoint parses.
        stateFile.writeText("pid=${endpoint.pid}\nport=${endpoint.port}\n")
    }

    fun clearEndpoint() {
        // An emptied file makes readEndpoint return null, and write failures are ignored.
        runCatching { stateFile.writeText("") }
    }
}
