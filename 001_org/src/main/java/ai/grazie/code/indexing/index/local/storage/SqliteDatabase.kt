/*
 * Wraps one SQLite file for index storage. open creates the file or checks it, then returns an
 * instance whose single write connection is shared by transaction calls, while readTransaction
 * opens a separate read-only connection for each call. On first open, the schema and one meta row
 * (id 1) holding descriptor and repository JSON are written. On later opens, that JSON must match
 * exactly.
 */
package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.repository.Repository
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.sqlite.SQLiteConfig

class SqliteDatabase private constructor(
    private val path: Path,
    private val connection: Connection
) : AutoCloseable {
    /**
     * Only one transaction block at a time may toggle autocommit and commit on the shared
     * connection.
     */
    private val writeMutex = Mutex()

    /**
     * Any throwable from block causes a rollback and is then rethrown. Failures of rollback or of
     * resetting autocommit are swallowed, so the caller sees the original error. Autocommit is
     * restored in finally so the next call starts in default mode.
     */
    suspend fun <T> transaction(block: (Connection) -> T): T = withContext(Dispatchers.IO) {
        writeMutex.withLock {
            try {
                connection.autoCommit = false
                val result = block(connection)
                connection.commit()
                result
            } catch (e: Throwable) {
                connection.runCatching { rollback() }
                throw e
            } finally {
                connection.runCatching { autoCommit = true }
            }
        }
    }

    // Each read uses its own fresh read-only connection and does not take the write mutex.
    suspend fun <T> readTransaction(block: (Connection) -> T): T = withContext(Dispatchers.IO) {
        // use closes the connection when block returns or throws, so block must not keep it.
        openReadOnlyConnection(path).use { it.let(block) }
    }

    override fun close() {
        // Errors while closing are ignored.
        runCatching { connection.close() }
    }

    companion object {
        fun open(path: Path, descriptor: IndexDescriptor, repository: Repository): SqliteDatabase {
            // The parent directories must exist before SQLite can create the file.
            path.parent?.let { Files.createDirectories(it) }
            val c = run {
                registerDriver()
                val config = SQLiteConfig().apply {
                    enforceForeignKeys(true)
                    setJournalMode(SQLiteConfig.JournalMode.WAL)
                    setSynchronous(SQLiteConfig.SynchronousMode.NORMAL)
                    setBusyTimeout(30_000)
                    // IMMEDIATE takes the write lock when a transaction begins. The 30 second busy
                    // timeout makes competing writers wait instead of failing at once.
                    setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE)
                }
                DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}", config.toProperties())
            }
            try {
                val storedMeta = readStoredMeta(c)
                // A meta row means the file was initialised before, so only compatibility is
                // checked and the schema is not reapplied.
                if (storedMeta != null) {
                    verifyMetaMatches(storedMeta, descriptor, repository)
                } else {
                    // Schema creation and the meta insert form one transaction. Under JDBC rules,
                    // switching autocommit back on commits it.
                    c.autoCommit = false
                    Schema.applyTo(c)
                    ensureMetaRow(c, descriptor, repository)
                    c.autoCommit = true
                }
            } catch (e: Throwable) {
                // Rolling back and closing before rethrowing leaves no open connection and no
                // partial schema after a failed open.
                c.runCatching { rollback() }.getOrNull()
                c.runCatching { close() }.getOrNull()
                throw e
            }
            return SqliteDatabase(path, c)
        }

        private fun openReadOnlyConnection(path: Path): Connection {
            registerDriver()
            val config = SQLiteConfig().apply {
                setReadOnly(true)
                setBusyTimeout(10_000)
            }
            return DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}", config.toProperties())
        }

        private fun registerDriver() {
            // Loading the driver class registers it with DriverManager.
            Class.forName("org.sqlite.JDBC")
        }

        fun readStoredRepository(path: Path): Repository? {
            // Returns null for a missing file, a missing row or any error, such as an absent meta
            // table. Errors are logged at debug level and not thrown.
            if (!Files.exists(path)) return null
            registerDriver()
            return runCatching {
                openReadOnlyConnection(path).use { c ->
                    c.prepareStatement("SELECT repository FROM meta WHERE id = 1").use { ps ->
                        ps.executeQuery().use { rs ->
                            if (!rs.next()) return null
                            Json.decodeFromString(Repository.serializer(), rs.getString(1))
                        }
                    }
                }
            }.onFailure { e ->
                logger.debug(e) { "Failed to read repository from $path" }
            }.getOrNull()
        }

        private fun readStoredMeta(c: Connection): Pair<String, String>? {
            // Checking sqlite_master first makes a fresh, empty file yield null instead of a
            // missing-table SQL error.
            val hasMetaTable = c.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'meta'"
            ).use { ps -> ps.executeQuery().use { rs -> rs.next() } }
            if (!hasMetaTable) return null

            // Also returns null if the table exists but has no row with id 1.
            return c.prepareStatement("SELECT descriptor, repository FROM meta WHERE id = 1").use { ps ->
                ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) to rs.getString(2) else null }
            }
        }

        private fun verifyMetaMatches(
            stored: Pair<String, String>,
            descriptor: IndexDescriptor,
            repository: Repository
        ) {
            val (storedDescriptor, storedRepository) = stored
            val expectedDescriptorJson = Json.encodeToString(IndexDescriptor.serializer(), descriptor)
            val expectedRepositoryJson = Json.encodeToString(Repository.serializer(), repository)
            // The comparison is on exact JSON strings, so any changed field makes require throw
            // IllegalArgumentException and open fails.
            require(storedDescriptor == expectedDescriptorJson) {
                "Metadata descriptor mismatch: stored=$storedDescriptor expected=$expectedDescriptorJson"
            }
            require(storedRepository == expectedRepositoryJson) {
                "Metadata repository mismatch: stored=$storedRepository expected=$expectedRepositoryJson"
            }
        }

        private fun ensureMetaRow(c: Connection, descriptor: IndexDescriptor, repository: Repository) {
            // Re-reading avoids a duplicate insert of id 1; an existing row is verified instead.
            val pair = readStoredMeta(c)
            if (pair != null) {
                verifyMetaMatches(pair, descriptor, repository)
                return
            }
            c.prepareStatement(
                """
                INSERT INTO meta(id, schema_version, descriptor, repository, created_at)
                VALUES (1, ?, ?, ?, ?)
                """.trimIndent()
            ).use { ps ->
                ps.setInt(1, Schema.VERSION)
                ps.setString(2, Json.encodeToString(IndexDescriptor.serializer(), descriptor))
                ps.setString(3, Json.encodeToString(Repository.serializer(), repository))
                // created_at holds wall-clock milliseconds since the epoch.
                ps.setLong(4, System.currentTimeMillis())
                ps.executeUpdate()
            }
            logger.info { "Initialised metadata DB for descriptor=${descriptor.name} repo=${repository.id}" }
        }
    }
}
