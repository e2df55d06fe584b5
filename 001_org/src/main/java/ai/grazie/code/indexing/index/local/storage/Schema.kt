/*
 * Builds the local store's schema as an ordered list of SQL strings and runs them through one JDBC
 * statement in applyTo. The strings create six tables (meta, snapshot, cluster,
 * cluster_to_snapshot, chunk_hash_to_vector, chunk) and three secondary indexes. The length
 * constants are spliced into CHECK clauses when the list is built. Because each CREATE uses IF NOT
 * EXISTS, changing a constant only affects databases created afterwards; existing tables keep
 * their old limits.
 */
package ai.grazie.code.indexing.index.local.storage

import java.sql.Connection

/**
 * Canonical DDL for the local repository store. Everything needed to bootstrap a fresh
 * database is here as plain SQL — no migration framework, no per-statement tracking.
 * [applyTo] executes the DDL idempotently (every statement uses `IF NOT EXISTS`) and
 * commits.
 */
public object Schema {
    /**
     * Nothing in this file writes it; applyTo inserts no rows, including the meta singleton that
     * holds schema_version.
     */
    public const val VERSION: Int = 1

    /**
     * Length cap for a snapshot revision, 100 characters.
     */
    public const val REVISION_MAX_LENGTH: Int = 100

    /**
     * Each cap becomes a CHECK(length(col) <= N) clause, so a 31-character created_by_ver fails
     * the insert while 30 passes.
     */
    private const val CREATED_BY_VER_MAX_LENGTH: Int = 30
    /**
     * Shared by snapshot.user and cluster.user, so both columns always have the same limit.
     */
    private const val USER_MAX_LENGTH: Int = 100
    private const val INDEXER_TYPE_MAX_LENGTH: Int = 30
    /**
     * Public, unlike most caps here. library_version is nullable, and a NULL passes its CHECK
     * because length(NULL) is NULL, which CHECK does not treat as false.
     */
    public const val LIBRARY_VERSION_MAX_LENGTH: Int = 30
    /**
     * Used for both cluster.cluster_id and cluster_to_snapshot.cluster_id, so a cluster's id
     * always fits in the junction row that copies it.
     */
    private const val CLUSTER_ID_MAX_LENGTH: Int = 64
    /**
     * Bounds all cluster hash columns and chunk_hash_to_vector.hash alike.
     */
    private const val HASH_MAX_LENGTH: Int = 100

    /**
     * Referenced tables come before the tables that point at them. Deleting a cluster cascades to
     * its chunks and junction rows. A snapshot that still has junction rows, or a vector id that
     * chunks still use, cannot be deleted because of RESTRICT.
     */
    private val DDL: List<String> = listOf(
        // META (singleton row, id=1)
        """
        CREATE TABLE IF NOT EXISTS meta (
            id                          INTEGER PRIMARY KEY CHECK (id = 1),
            schema_version              INTEGER NOT NULL,
            descriptor                  TEXT NOT NULL,
            repository                  TEXT NOT NULL,
            created_at                  INTEGER NOT NULL,
            last_snapshot_at            INTEGER,
            last_snapshot_files_count   INTEGER NOT NULL DEFAULT 0,
            last_snapshot_files_size_kb INTEGER NOT NULL DEFAULT 0,
            total_snapshot_count        INTEGER NOT NULL DEFAULT 0,
            completed_snapshot_count    INTEGER NOT NULL DEFAULT 0,
            total_file_size_kb          INTEGER NOT NULL DEFAULT 0,
            index_size_bytes            INTEGER NOT NULL DEFAULT 0
        )
        """.trimIndent(),
        // SNAPSHOTS
        """
        CREATE TABLE IF NOT EXISTS snapshot (
            id                  INTEGER PRIMARY KEY,
            revision            TEXT NOT NULL UNIQUE CHECK(length(revision) <= $REVISION_MAX_LENGTH),
            branches            TEXT NOT NULL DEFAULT '[]',
            created_at          INTEGER NOT NULL,
            created_by_ver      TEXT NOT NULL DEFAULT '' CHECK(length(created_by_ver) <= $CREATED_BY_VER_MAX_LENGTH),
            user                TEXT NOT NULL DEFAULT '' CHECK(length(user) <= $USER_MAX_LENGTH),
            clusters            INTEGER NOT NULL,
            status              INTEGER NOT NULL,
            indexer_type        TEXT NOT NULL DEFAULT 'UNSPECIFIED' CHECK(length(indexer_type) <= $INDEXER_TYPE_MAX_LENGTH),
            library_version     TEXT CHECK(length(library_version) <= $LIBRARY_VERSION_MAX_LENGTH),
            files_count         INTEGER NOT NULL DEFAULT 0,
            files_size_kb       INTEGER NOT NULL DEFAULT 0,
            files_processed     INTEGER NOT NULL DEFAULT 0,
            kbytes_processed    INTEGER NOT NULL DEFAULT 0,
            loc_processed       INTEGER NOT NULL DEFAULT 0,
            permanent           INTEGER NOT NULL DEFAULT 0,
            languages           TEXT NOT NULL DEFAULT '{}',
            committer_time      INTEGER
        )
        """.trimIndent(),
        // CLUSTERS
        """
        CREATE TABLE IF NOT EXISTS cluster (
            id               INTEGER PRIMARY KEY,
            cluster_id       TEXT NOT NULL CHECK(length(cluster_id) <= $CLUSTER_ID_MAX_LENGTH),
            status           INTEGER NOT NULL,
            user             TEXT NOT NULL DEFAULT '' CHECK(length(user) <= $USER_MAX_LENGTH),
            hash             TEXT NOT NULL CHECK(length(hash) <= $HASH_MAX_LENGTH),
            leaf_hash        TEXT NOT NULL CHECK(length(leaf_hash) <= $HASH_MAX_LENGTH),
            paths_hash       TEXT NOT NULL CHECK(length(paths_hash) <= $HASH_MAX_LENGTH),
            files_processed  INTEGER NOT NULL DEFAULT 0,
            chunks_processed INTEGER NOT NULL DEFAULT 0,
            kbytes_processed INTEGER NOT NULL DEFAULT 0,
            loc_processed    INTEGER NOT NULL DEFAULT 0,
            languages        TEXT NOT NULL DEFAULT '{}',
            metadata         TEXT
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS idx_cluster_id ON cluster(cluster_id)",
        // CLUSTER-SNAPSHOT JUNCTION
        """
        CREATE TABLE IF NOT EXISTS cluster_to_snapshot (
            snapshot_id   INTEGER NOT NULL REFERENCES snapshot(id) ON DELETE RESTRICT,
            cluster_pk_id INTEGER NOT NULL REFERENCES cluster(id) ON DELETE CASCADE,
            cluster_id    TEXT NOT NULL CHECK(length(cluster_id) <= $CLUSTER_ID_MAX_LENGTH),
            PRIMARY KEY(snapshot_id, cluster_pk_id),
            UNIQUE(snapshot_id, cluster_id)
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS idx_cluster_to_snapshot_cluster ON cluster_to_snapshot(cluster_pk_id)",
        // CONTENT / VECTOR POOL
        """
        CREATE TABLE IF NOT EXISTS chunk_hash_to_vector (
            id   INTEGER PRIMARY KEY,
            hash TEXT NOT NULL UNIQUE CHECK(length(hash) <= $HASH_MAX_LENGTH)
        )
        """.trimIndent(),
        // CHUNKS
        """
        CREATE TABLE IF NOT EXISTS chunk (
            cluster_pk_id INTEGER NOT NULL REFERENCES cluster(id) ON DELETE CASCADE,
            type          TEXT NOT NULL,
            path          TEXT NOT NULL,
            from_offset   INTEGER NOT NULL,
            to_offset     INTEGER NOT NULL,
            vector_id     INTEGER NOT NULL REFERENCES chunk_hash_to_vector(id) ON DELETE RESTRICT,
            metadata      TEXT,
            UNIQUE(cluster_pk_id, path, type, from_offset, to_offset)
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS idx_chunk_vector ON chunk(vector_id)",
    )

    /**
     * Creates every table and index if it doesn't already exist, then commits. Safe to
     * call on a connection that already has the schema.
     */
    public fun applyTo(connection: Connection) {
        // A single Statement is reused for every DDL string, and use closes it even when an
        // execute throws.
        connection.createStatement().use { stmt ->
            for (statement in DDL) {
                // Statements run strictly in list order. If one fails, the exception propagates
                // before commit, leaving the earlier uncommitted work for the caller to roll back.
                stmt.execute(statement)
            }
        }
        // Under JDBC, commit throws when the connection is in auto-commit mode, so callers must
        // disable auto-commit before calling applyTo.
        connection.commit()
    }
}
