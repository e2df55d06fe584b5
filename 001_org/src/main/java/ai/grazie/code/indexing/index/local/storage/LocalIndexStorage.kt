/*
 * Persists one repository's snapshots, file clusters, chunks and chunk-hash-to-vector-id mappings
 * in a SQLite database, running every public method in a write or read transaction of
 * SqliteDatabase. A snapshot is inserted as STARTED by storeSnapshot. Clusters are then registered
 * with storeClusters or taken over from an older completed snapshot by the reuse methods. Each
 * cluster gets chunks via storeChunks, after allocateVectorIds has assigned vector ids to chunk
 * hashes. finalizeClusters and then finalizeSnapshot move rows to COMPLETED. Cluster rows can be
 * linked to several snapshots through cluster_to_snapshot, statuses are stored as enum ordinals,
 * and the meta row with id 1 caches totals that refreshScopeStats recomputes.
 */
package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.cluster.ClusterProcessedInfo
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.repository.Repository
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotIndexerType
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeMetadata
import ai.grazie.indexing.storage.model.ClusterStatus
import ai.grazie.indexing.storage.model.SnapshotStatus
import ai.grazie.indexing.storage.model.StoredChunk
import ai.grazie.indexing.storage.model.VectorId
import ai.grazie.indexing.storage.model.deletedRevision
import ai.grazie.indexing.storage.model.toVectorId
import ai.grazie.utils.mpp.time.Timestamp
import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Types
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json


/**
 * Builds the parameter list for an IN clause, one "?" per bound value, e.g. 3 gives "?, ?, ?".
 * Zero values give NULL, so "x IN (NULL)" is still valid SQL and matches no row.
 */
internal fun placeholders(count: Int): String = if (count == 0) "NULL" else List(count) { "?" }.joinToString(", ")

internal fun jsonStringList(values: List<String>): String = Json.encodeToString(ListSerializer(String.serializer()), values)
internal fun jsonLongMap(values: Map<String, Long>): String = Json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), values)
/**
 * A null or blank column decodes to an empty map instead of failing in the JSON parser.
 */
internal fun parseLongMap(json: String?): Map<String, Long> =
    if (json.isNullOrBlank()) emptyMap() else Json.decodeFromString(MapSerializer(String.serializer(), Long.serializer()), json)

/**
 * Looks up the compact snapshot row by revision and returns the first match, or null. Status is
 * decoded by indexing SnapshotStatus.entries with the stored ordinal, so the enum order must match
 * the values already stored.
 */
internal fun Connection.findSnapshotRow(
    revision: String,
    includeDeleted: Boolean,
): StoredSnapshotRow? {
    val sql = buildString {
        append(
            "SELECT id, status, clusters, files_count, files_size_kb, files_processed, kbytes_processed, loc_processed " +
                "FROM snapshot WHERE revision = ?"
        )
        // The DELETED ordinal is written into the SQL text as a constant rather than bound as a
        // parameter, so only the revision is bound.
        if (!includeDeleted) append(" AND status <> ${SnapshotStatus.DELETED.ordinal}")
    }

    prepareStatement(sql).use { st ->
        st.setString(1, revision)
        st.executeQuery().use { rs ->
            if (!rs.next()) return null
            return StoredSnapshotRow(
                id = rs.getLong(1),
                status = SnapshotStatus.entries[rs.getInt(2)],
                clusters = rs.getLong(3),
                filesCount = rs.getLong(4),
                filesSizeKB = rs.getLong(5),
                filesProcessed = rs.getLong(6),
                kBytesProcessed = rs.getLong(7),
                locProcessed = rs.getLong(8)
            )
        }
    }
}

internal fun Connection.findSnapshotId(revision: String, includeDeleted: Boolean): Long? =
    findSnapshotRow(revision, includeDeleted)?.id

internal fun Connection.snapshotStatus(revision: String, includeDeleted: Boolean): SnapshotStatus? =
    findSnapshotRow(revision, includeDeleted)?.status

internal const val SNAPSHOT_SELECT_FULL = """SELECT id, revision, branches, created_at, user, clusters, status, indexer_type, library_version,
              files_count, files_size_kb, files_processed, kbytes_processed, loc_processed,
              permanent, languages, committer_time
       FROM snapshot"""

/**
 * Reads by column position, so the select list must keep the order of SNAPSHOT_SELECT_FULL (1 to
 * 17). getLong returns 0 for SQL NULL, so wasNull is what tells a missing committer time apart
 * from epoch 0. permanent is stored as an integer, where any nonzero value means true.
 */
internal fun ResultSet.toSnapshotRowFull(): StoredSnapshotRowFull =
    StoredSnapshotRowFull(
        id = getLong(1),
        revision = getString(2),
        branchesJson = getString(3),
        createdAt = getLong(4),
        user = getString(5),
        clusters = getLong(6),
        status = SnapshotStatus.entries[getInt(7)],
        indexerType = getString(8),
        libraryVersion = getString(9),
        filesCount = getLong(10),
        filesSizeKB = getLong(11),
        filesProcessed = getLong(12),
        kBytesProcessed = getLong(13),
        locProcessed = getLong(14),
        permanent = getInt(15) != 0,
        languagesJson = getString(16),
        committerTime = getLong(17).let { if (wasNull()) null else it },
    )

/**
 * Same filter rules as findSnapshotRow, but it returns every column that toMetadata needs.
 */
internal fun Connection.snapshotRowFull(
    revision: String,
    includeDeleted: Boolean,
): StoredSnapshotRowFull? {
    val sql = buildString {
        append(SNAPSHOT_SELECT_FULL)
        append(" WHERE revision = ?")
        if (!includeDeleted) append(" AND status <> ${SnapshotStatus.DELETED.ordinal}")
    }
    prepareStatement(sql).use { st ->
        st.setString(1, revision)
        st.executeQuery().use { rs ->
            if (!rs.next()) return null
            return rs.toSnapshotRowFull()
        }
    }
}

/**
 * Branches are stored as a JSON list, and duplicates collapse when it is turned into a set.
 */
private fun decodeBranches(json: String): Set<String> =
    Json.decodeFromString(ListSerializer(String.serializer()), json).toSet()

private fun decodeLanguages(json: String): Map<String, Long> =
    Json.decodeFromString(MapSerializer(String.serializer(), Long.serializer()), json)

// Unknown indexer type names fall back to UNSPECIFIED
private fun parseIndexerType(name: String): SnapshotIndexerType =
    runCatching { SnapshotIndexerType.valueOf(name) }.getOrElse { SnapshotIndexerType.UNSPECIFIED }

/**
 * Builds the public metadata from a full row. Completeness is 100 for a filled status. Otherwise,
 * when clusters are expected, it is the share of linked COMPLETED clusters, truncated: 3 completed
 * of 8 expected gives 37.5, which becomes 37. With no expected clusters it is 0. isFilled in the
 * result is true only for COMPLETED, while the percentage uses status.isFilled().
 */
internal fun StoredSnapshotRowFull.toMetadata(repository: Repository, connection: Connection): SnapshotMetadata {
    val isFilled = status.isFilled()
    val completenessValue = if (isFilled) 100u
    else if (clusters > 0L) {
        // Runs one extra count query for each unfilled row, including each such row in
        // listSnapshots.
        val completed = connection.prepareStatement(
            "SELECT COUNT(*) FROM cluster_to_snapshot cts\n" +
                "JOIN cluster cl ON cl.id = cts.cluster_pk_id\n" +
                "WHERE cts.snapshot_id = ? AND cl.status = ?"
        ).use { st ->
            st.setLong(1, id)
            st.setInt(2, ClusterStatus.COMPLETED.ordinal)
            st.executeQuery().use { rs ->
                if (rs.next()) rs.getLong(1) else 0L
            }
        }
        (completed * 100.0 / clusters).toInt().coerceIn(0, 100).toUInt()
    } else 0u

    // The same timestamp fills both committerTime and committerDate.
    val committerTimestamp = committerTime?.let { Timestamp.of(it) }

    return SnapshotMetadata(
        extended = SnapshotExtended(
            repo = repository.id,
            rev = revision,
            indexerType = parseIndexerType(indexerType),
            branches = decodeBranches(branchesJson),
            indexerLibraryVersion = libraryVersion,
            committerTime = committerTimestamp,
        ),
        repository = repository,
        createdAt = Timestamp.of(createdAt),
        clusters = clusters,
        isFilled = status == SnapshotStatus.COMPLETED,
        completenessPercentage = completenessValue,
        sizeMetadata = SnapshotSizeMetadata(
            filesCount = filesCount,
            filesSizeKB = filesSizeKB,
            filesProcessed = filesProcessed,
            kBytesProcessed = kBytesProcessed,
            locProcessed = locProcessed,
        ),
        permanent = permanent,
        languages = decodeLanguages(languagesJson),
        committerDate = committerTimestamp,
    )
}
/**
 * Storage for one repository. Snapshots are addressed by revision string, and the repository is
 * used only to fill the returned metadata.
 */
class LocalIndexStorage(
    private val database: SqliteDatabase,
    val repository: Repository,
) {
    /**
     * Returns true when the caller should go on indexing: either a new STARTED row was inserted,
     * or a STARTED row already exists. Returns false when the snapshot is COMPLETED or
     * AWAITING_INDEX. DELETED throws. includeDeleted is true so that the DELETED branch can be
     * reached.
     */
    suspend fun storeSnapshot(
        snapshot: SnapshotExtended,
        user: String,
        clusters: Long,
        filesCount: Long,
        filesSizeKB: Long,
    ): Boolean = database.transaction { connection ->
        val status = connection.snapshotStatus(snapshot.rev, includeDeleted = true)
        when (status) {
            SnapshotStatus.COMPLETED,
            SnapshotStatus.AWAITING_INDEX,
            -> {
                logger.info { "Snapshot ${snapshot.asSnapshot()} already fully stored" }
                false
            }

            SnapshotStatus.STARTED -> {
                logger.info { "Snapshot ${snapshot.asSnapshot()} already exists, will be reused" }
                true
            }

            SnapshotStatus.DELETED -> {
                throw IllegalArgumentException("Snapshot ${snapshot.asSnapshot()} is marked as deleted, cannot be created")
            }

            null -> {
                connection.prepareStatement(
                    """
                    INSERT INTO snapshot(
                        revision, branches, created_at, created_by_ver, user, clusters, status,
                        indexer_type, library_version, files_count, files_size_kb, committer_time
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """.trimIndent()
                ).use { statement ->
                    statement.setString(1, snapshot.rev)
                    statement.setString(2, jsonStringList(snapshot.branches.toList()))
                    // created_at is wall-clock milliseconds, and refreshScopeStats picks the
                    // latest snapshot by this value.
                    statement.setLong(3, System.currentTimeMillis())
                    statement.setString(4, "")
                    statement.setString(5, user)
                    statement.setLong(6, clusters)
                    statement.setInt(7, SnapshotStatus.STARTED.ordinal)
                    statement.setString(8, snapshot.indexerType.name)
                    // The library version is cut to the schema column limit, and a missing version
                    // is stored as SQL NULL rather than as text.
                    val libraryVersion = snapshot.indexerLibraryVersion?.take(Schema.LIBRARY_VERSION_MAX_LENGTH)
                    if (libraryVersion == null) {
                        statement.setNull(9, Types.VARCHAR)
                    } else {
                        statement.setString(9, libraryVersion)
                    }
                    statement.setLong(10, filesCount)
                    statement.setLong(11, filesSizeKB)
                    val committerTime = snapshot.committerTime?.millis
                    if (committerTime == null) {
                        // Stores NULL so that toSnapshotRowFull's wasNull check and the COALESCE
                        // ordering in listCompletedSnapshots see no committer time.
                        statement.setNull(12, Types.INTEGER)
                    } else {
                        statement.setLong(12, committerTime)
                    }
                    statement.executeUpdate()
                }
                // Recomputed in the same transaction, so the meta totals include the row just
                // inserted.
                connection.refreshScopeStats()
                true
            }
        }
    }

    /**
     * Requires the snapshot to exist and not be deleted. A snapshot that is already filled is only
     * logged. The number of linked COMPLETED clusters must equal the declared count: with 5
     * declared and 4 completed the require fails and the status is not written. Processed totals
     * are then summed from the completed clusters and stored along with COMPLETED.
     */
    suspend fun finalizeSnapshot(snapshot: Snapshot) = database.transaction { connection ->
        val row = connection.requireSnapshot(snapshot.rev)
        if (row.status.isFilled()) {
            logger.warn { "Can't finalize snapshot $snapshot, already completed" }
            return@transaction
        }

        val completedClusters = connection.completedClusterCount(row.id)
        require(completedClusters == row.clusters) {
            "Can't finalize snapshot $snapshot: completed clusters $completedClusters != ${row.clusters}"
        }

        // Only COMPLETED clusters contribute, which the require above has made equal to all
        // declared clusters.
        val statsSum = connection.aggregateClusterProcessedInfo(row.id)
        connection.prepareStatement(
            """
            UPDATE snapshot SET status = ?, files_processed = ?, kbytes_processed = ?, loc_processed = ?, languages = ?
            WHERE id = ?
            """.trimIndent()
        ).use { statement ->
            statement.setInt(1, SnapshotStatus.COMPLETED.ordinal)
            statement.setLong(2, statsSum.filesProcessed)
            statement.setLong(3, statsSum.kBytesProcessed)
            statement.setLong(4, statsSum.locProcessed)
            statement.setString(5, jsonLongMap(statsSum.langFileCount))
            statement.setLong(6, row.id)
            statement.executeUpdate()
        }

        // Refreshes the meta row so that completed_snapshot_count includes this snapshot.
        connection.refreshScopeStats()
    }

    /**
     * Returns the row id, or null for an unknown revision. The lookup includes deleted rows, so a
     * row that is already DELETED still returns its id, and the "status <> DELETED" guard makes
     * the update change nothing in that case. The revision column is replaced by deletedRevision's
     * value, bounded by REVISION_MAX_LENGTH.
     */
    suspend fun markSnapshotAsDeleted(snapshot: Snapshot): Long? = database.transaction { connection ->
        val id = connection.findSnapshotId(snapshot.rev, includeDeleted = true) ?: return@transaction null
        connection.prepareStatement(
            "UPDATE snapshot SET status = ?, revision = ? WHERE id = ? AND status <> ?"
        ).use { st ->
            st.setInt(1, SnapshotStatus.DELETED.ordinal)
            st.setString(2, deletedRevision(id, snapshot.rev, Schema.REVISION_MAX_LENGTH))
            st.setLong(3, id)
            st.setInt(4, SnapshotStatus.DELETED.ordinal)
            st.executeUpdate()
        }
        id
    }

    /**
     * Deleted snapshots are not found, so for them this returns null and writes nothing. The flag
     * is stored as 1 or 0.
     */
    suspend fun updateSnapshotPermanentFlag(snapshot: Snapshot, permanent: Boolean): Long? =
        database.transaction { connection ->
            val id = connection.findSnapshotId(snapshot.rev, includeDeleted = false) ?: return@transaction null
            connection.prepareStatement("UPDATE snapshot SET permanent = ? WHERE id = ?").use { st ->
                st.setInt(1, if (permanent) 1 else 0)
                st.setLong(2, id)
                st.executeUpdate()
            }
            id
        }

    /**
     * By default a DELETED status is reported too; pass false to treat deleted snapshots as
     * missing.
     */
    suspend fun getSnapshotStatus(snapshot: Snapshot, includeDeleted: Boolean = true): SnapshotStatus? =
        database.readTransaction { connection ->
            connection.snapshotStatus(snapshot.rev, includeDeleted = includeDeleted)
        }

    /**
     * Returns null for missing or deleted revisions.
     */
    suspend fun getSnapshot(snapshot: Snapshot): SnapshotMetadata? = database.readTransaction { connection ->
        connection.snapshotRowFull(snapshot.rev, includeDeleted = false)?.toMetadata(repository, connection)
    }

    /**
     * Pages through non-deleted snapshots in ascending revision order. startAfter is an exclusive
     * lower bound for the next page, query matches any revision containing the text, and a null
     * pageSize means no LIMIT. Parameters are bound in the same order their clauses are appended.
     */
    suspend fun listSnapshots(
        query: String? = null,
        startAfter: String? = null,
        pageSize: Int? = null,
    ): List<SnapshotMetadata> = database.readTransaction { connection ->
        val sb = StringBuilder()
        // Same columns and order as SNAPSHOT_SELECT_FULL, because toSnapshotRowFull reads them by
        // position.
        sb.append(
            """
            SELECT id, revision, branches, created_at, user, clusters, status, indexer_type, library_version,
                          files_count, files_size_kb, files_processed, kbytes_processed, loc_processed,
                          permanent, languages, committer_time
                   FROM snapshot
            """.trimIndent()
        )
        sb.append(" WHERE status <> ${SnapshotStatus.DELETED.ordinal}")

        if (query != null) {
            sb.append(" AND revision LIKE ?")
        }
        if (startAfter != null) {
            sb.append(" AND revision > ?")
        }
        sb.append(" ORDER BY revision ASC")
        if (pageSize != null) {
            sb.append(" LIMIT ?")
        }

        connection.prepareStatement(sb.toString()).use { statement ->
            var parameterIdx = 1
            if (query != null) {
                statement.setString(parameterIdx++, "%$query%")
            }
            if (startAfter != null) {
                statement.setString(parameterIdx++, startAfter)
            }
            if (pageSize != null) {
                statement.setInt(parameterIdx, pageSize)
            }
            statement.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(rs.toSnapshotRowFull().toMetadata(repository, connection))
                    }
                }
            }
        }
    }

    /**
     * Lists COMPLETED snapshots newest first, by committer time or, when that is NULL, by creation
     * time, with ties broken by creation time. Both columns hold epoch milliseconds, so COALESCE
     * compares like with like.
     */
    suspend fun listCompletedSnapshots(): List<SnapshotMetadata> = database.readTransaction { connection ->
        connection.prepareStatement(
            """
                 SELECT id, revision, branches, created_at, user, clusters, status, indexer_type, library_version,
                   files_count, files_size_kb, files_processed, kbytes_processed, loc_processed,
                   permanent, languages, committer_time
            FROM snapshot WHERE status = ?
                 ORDER BY COALESCE(committer_time, created_at) DESC, created_at DESC
            """.trimIndent()
        ).use { statement ->
            statement.setInt(1, SnapshotStatus.COMPLETED.ordinal)
            statement.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(rs.toSnapshotRowFull().toMetadata(repository, connection))
                    }
                }
            }
        }
    }

    /**
     * Reads the cached totals from meta row 1 and returns null when that row is missing.
     * lastSnapshotAtEpochMillis is null when no snapshot had been stored at the last refresh.
     */
    suspend fun repositoryStats(): RepositoryStats? = database.readTransaction { connection ->
        connection.prepareStatement(
            """
            SELECT total_snapshot_count, completed_snapshot_count, total_file_size_kb,
                   index_size_bytes, last_snapshot_at
            FROM meta WHERE id = 1
            """.trimIndent()
        ).use { statement ->
            statement.executeQuery().use { rs ->
                if (!rs.next()) return@readTransaction null
                RepositoryStats(
                    totalSnapshotCount = rs.getLong(1),
                    completedSnapshotCount = rs.getLong(2),
                    totalFileSizeKb = rs.getLong(3),
                    indexSizeBytes = rs.getLong(4),
                    lastSnapshotAtEpochMillis = rs.getLong(5).takeIf { !rs.wasNull() },
                )
            }
        }
    }

    /**
     * Returns the cluster ids the caller still has to process: clusters inserted now plus linked
     * clusters that are not yet COMPLETED. Example: input {A, B, C} with A linked and completed, B
     * linked and started, and C new gives {B, C}. A linked cluster whose hash differs fails the
     * require. A filled snapshot gives an empty set.
     */
    suspend fun storeClusters(
        snapshot: Snapshot,
        clusters: Set<FileClusterDTO>,
        user: String,
    ): Set<String> = database.transaction { connection ->
        val snapshotRow = connection.requireSnapshot(snapshot.rev)
        if (snapshotRow.status.isFilled()) {
            logger.warn { "Can't create clusters: snapshot $snapshot is already filled" }
            return@transaction emptySet()
        }

        val snapshotId = snapshotRow.id
        // Only clusters already linked to this snapshot are found; rows linked only to other
        // snapshots count as new here.
        val existing = connection.findClusterContexts(snapshotId, clusters.map { it.id })

        val toProceed = mutableSetOf<String>()
        val toInsert = mutableListOf<FileClusterDTO>()

        for (cluster in clusters) {
            val existingCluster = existing[cluster.id]
            if (existingCluster == null) {
                toInsert.add(cluster)
            } else {
                require(existingCluster.hash == cluster.hash) {
                    "Cluster ${cluster.id} with different hash already exists for snapshot $snapshot (${existingCluster.hash} vs ${cluster.hash})"
                }
                if (existingCluster.status != ClusterStatus.COMPLETED) {
                    toProceed.add(cluster.id)
                }
            }
        }

        if (toInsert.isNotEmpty()) {
            connection.insertClusters(snapshotId, user, toInsert)
            // After inserting, the linked count may not exceed the count declared in
            // storeSnapshot.
            connection.checkClusterCount(snapshotId, snapshotRow.clusters)
            toProceed.addAll(toInsert.map { it.id })
        }
        toProceed
    }

    /**
     * Marks the given clusters COMPLETED with their processed stats. Ids not linked to the
     * snapshot and clusters already completed are skipped. Every given cluster, skipped ones
     * included, must carry processedInfo, and stored chunk rows must match chunksProcessed before
     * anything is written.
     */
    suspend fun finalizeClusters(snapshot: Snapshot, clusters: Set<FileClusterDTO>) = database.transaction { connection ->
        val snapshotRow = connection.requireSnapshot(snapshot.rev)
        if (snapshotRow.status.isFilled()) {
            logger.warn { "Can't finalize clusters: snapshot $snapshot is already filled" }
            return@transaction
        }

        val snapshotId = snapshotRow.id
        val existing = connection.findClusterContexts(snapshotId, clusters.map { it.id })

        val toFinalize = mutableSetOf<String>()
        for (cluster in clusters) {
            val clusterContext = existing[cluster.id] ?: continue
            if (clusterContext.status == ClusterStatus.COMPLETED) {
                logger.info { "Cluster ${cluster.id} is already completed, skipping" }
                continue
            }

            toFinalize.add(cluster.id)
        }

        // This is checked after toFinalize is built but before any update, so a single unprocessed
        // cluster blocks the whole call.
        require(clusters.all { it.processedInfo != null }) {
            "Can't finalize clusters, because some of them are not processed"
        }

        // Verification happens before the empty check, but it returns at once when nothing is left
        // to finalize.
        connection.verifyChunkCounts(clusters, existing, toFinalize)
        if (toFinalize.isEmpty()) return@transaction

        val processedInfoById = clusters.associate { it.id to it.processedInfo }
        connection.prepareStatement(
            """
            UPDATE cluster SET status = ?, files_processed = ?, chunks_processed = ?, kbytes_processed = ?, loc_processed = ?, languages = ?
            WHERE id = ?
            """.trimIndent()
        ).use { statement ->
            for (clusterId in toFinalize) {
                // The require above ensures every processedInfo is non-null.
                val info = processedInfoById[clusterId]!!
                statement.setInt(1, ClusterStatus.COMPLETED.ordinal)
                statement.setLong(2, info.filesProcessed)
                statement.setLong(3, info.chunksProcessed)
                statement.setLong(4, info.kBytesProcessed)
                statement.setLong(5, info.locProcessed)
                statement.setString(6, jsonLongMap(info.langFileCount))
                // The update is keyed by the cluster row's primary key, not by cluster_id.
                statement.setLong(7, existing.getValue(clusterId).pkId)
                statement.addBatch()
            }
            statement.executeBatch()
        }
    }

    // Returns cluster IDs from the provided set that must be computed
    suspend fun reuseClustersById(
        newSnapshot: Snapshot,
        oldRevision: String,
        clusterIds: Set<String>,
    ): Set<String> = database.transaction { connection ->
        if (clusterIds.isEmpty()) return@transaction emptySet()

        val oldStatus = connection.snapshotStatus(oldRevision, includeDeleted = false)
        if (oldStatus != SnapshotStatus.COMPLETED) {
            logger.warn { "Old snapshot (${oldRevision}) must be completed before reuse (current=${oldStatus ?: "Missing"})" }
            return@transaction clusterIds
        }

        // requireSnapshot throws when either revision is missing or deleted, which ends the
        // transaction with an exception.
        val oldSnapshotId = connection.requireSnapshot(oldRevision).id
        val newSnapshotRow = connection.requireSnapshot(newSnapshot.rev)

        val oldCtx = connection.findClusterContexts(oldSnapshotId, clusterIds)
        val newCtx = connection.findClusterContexts(newSnapshotRow.id, clusterIds)

        val reuseFromPriorPks = mutableListOf<ClusterContext>()
        val notReused = mutableSetOf<String>()

        for (id in clusterIds) {
            val prior = oldCtx[id]
            if (prior == null || prior.status != ClusterStatus.COMPLETED) {
                notReused.add(id)
                continue
            }
            val current = newCtx[id]
            if (current != null) {
                if (current.status != ClusterStatus.COMPLETED) {
                    notReused.add(id)
                } else {
                    // Already linked and completed — no-op
                }
                continue
            }
            reuseFromPriorPks.add(prior)
        }

        if (reuseFromPriorPks.isNotEmpty()) {
            connection.linkExistingClusters(newSnapshotRow.id, reuseFromPriorPks)
            // Guards against linking more clusters than the new snapshot declared.
            connection.checkClusterCount(newSnapshotRow.id, newSnapshotRow.clusters)
        }
        notReused
    }

    /**
     * Like reuseClustersById, but an old cluster is reused only when its hash equals the new DTO's
     * hash. When the leaf hash also equals childHash, the old row is linked as it is. Otherwise a
     * new COMPLETED row is inserted that carries the new childHash. Example: same hash and
     * different leaf hash gives a new row; a different hash returns the id as not reused.
     */
    suspend fun tryReuseClustersByContent(
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileClusterDTO>,
    ): Set<String> = database.transaction { connection ->
        if (clusters.isEmpty()) return@transaction emptySet()

        val oldStatus = connection.snapshotStatus(oldRevision, includeDeleted = false)
        if (oldStatus != SnapshotStatus.COMPLETED) {
            logger.warn { "Old snapshot (${oldRevision}) must be completed before reuse (current=${oldStatus ?: "Missing"})" }
            // All given ids are returned so that the caller computes every cluster.
            return@transaction clusters.mapTo(HashSet()) { it.id }
        }

        val oldSnapshotId = connection.requireSnapshot(oldRevision).id
        val newSnapshotRow = connection.requireSnapshot(newSnapshot.rev)

        val clusterIds = clusters.map { it.id }
        val oldCtx = connection.findClusterContexts(oldSnapshotId, clusterIds)
        val newCtx = connection.findClusterContexts(newSnapshotRow.id, clusterIds)

        val linkExisting = mutableListOf<ClusterContext>()
        val recreate = mutableListOf<Pair<ClusterContext, FileClusterDTO>>()
        val notReused = mutableSetOf<String>()

        for (cluster in clusters) {
            val prior = oldCtx[cluster.id]
            if (prior == null || prior.status != ClusterStatus.COMPLETED) {
                notReused.add(cluster.id)
                continue
            }
            val current = newCtx[cluster.id]
            if (current != null) {
                if (current.status != ClusterStatus.COMPLETED) {
                    notReused.add(cluster.id)
                }
                continue
            }

            // With a changed top-level hash nothing is reused; the caller must compute the
            // cluster.
            if (prior.hash != cluster.hash) {
                notReused.add(cluster.id)
                continue
            }

            if (prior.leafHash == cluster.childHash) {
                // Exact same contents: link existing cluster row
                linkExisting.add(prior)
            } else {
                // Leaf hashes differ: insert a new completed cluster row carrying the new childHash
                recreate.add(prior to cluster)
            }
        }

        if (linkExisting.isNotEmpty()) {
            connection.linkExistingClusters(newSnapshotRow.id, linkExisting)
        }

        if (recreate.isNotEmpty()) {
            connection.recreateClusters(newSnapshotRow.id, recreate)
        }

        // One count check covers both kinds of link made above.
        if (linkExisting.isNotEmpty() || recreate.isNotEmpty()) {
            connection.checkClusterCount(newSnapshotRow.id, newSnapshotRow.clusters)
        }

        notReused
    }

    /**
     * Pages through the clusters of a COMPLETED snapshot in ascending cluster_id order, starting
     * after startExclusive's id. Other statuses and missing snapshots give an empty list.
     */
    suspend fun getClusters(
        snapshot: Snapshot,
        startExclusive: FileClusterDTO?,
        size: Int,
    ): List<FileClusterDTO> = database.readTransaction { connection ->
        val status = connection.snapshotStatus(snapshot.rev, includeDeleted = false)
        if (status != SnapshotStatus.COMPLETED) {
            logger.warn { "Snapshot $snapshot must be completed before getting clusters (current=${status ?: "Missing"})" }
            return@readTransaction emptyList()
        }
        val snapshotId = connection.requireSnapshot(snapshot.rev).id
        connection.prepareStatement(
            """
            SELECT cl.cluster_id, cl.hash, cl.leaf_hash, cl.paths_hash
            FROM cluster_to_snapshot cts
            JOIN cluster cl ON cl.id = cts.cluster_pk_id
            WHERE cts.snapshot_id = ? AND cl.cluster_id > ?
            ORDER BY cl.cluster_id ASC
            LIMIT ?
            """.trimIndent()
        ).use { statement ->
            statement.setLong(1, snapshotId)
            statement.setString(2, startExclusive?.id ?: "")
            statement.setInt(3, size)
            statement.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // Only id and the three hashes are stored per cluster here; the remaining
                        // constructor arguments are fixed to 0 and null.
                        add(FileClusterDTO(
                            id = rs.getString(1),
                            hash = rs.getString(2),
                            childHash = rs.getString(3),
                            pathsHash = rs.getString(4),
                            0,
                            null,
                        ))
                    }
                }
            }
        }
    }

    /**
     * Hashes that have no vector id yet are simply absent from the result.
     */
    suspend fun getEmbeddingsByHash(hashes: Set<String>): Map<String, VectorId> = database.readTransaction { connection ->
        if (hashes.isEmpty()) return@readTransaction emptyMap()
        connection.findEmbeddingsByHash(hashes)
    }

    /**
     * Returns a vector id for every given hash: existing mappings are kept, and missing hashes are
     * inserted in sorted order. The no-op DO UPDATE makes RETURNING produce the row even when the
     * hash already exists, which DO NOTHING would not.
     */
    suspend fun allocateVectorIds(hashes: Set<String>): Map<String, VectorId> = database.transaction { connection ->
        if (hashes.isEmpty()) return@transaction emptyMap()
        val existing = connection.findEmbeddingsByHash(hashes)
        val missing = hashes - existing.keys
        if (missing.isEmpty()) return@transaction existing

        val inserted = HashMap<String, VectorId>(missing.size)
        connection.prepareStatement(
            """
            INSERT INTO chunk_hash_to_vector(hash) VALUES (?)
            ON CONFLICT(hash) DO UPDATE SET hash = excluded.hash
            RETURNING id, hash
            """.trimIndent()
        ).use { statement ->
            for (hash in missing.sorted()) {
                statement.setString(1, hash)
                statement.executeQuery().use { rs ->
                    if (rs.next()) {
                        // The map is keyed by the returned hash column, so each entry pairs the
                        // stored hash with its generated id.
                        inserted[rs.getString(2)] = rs.getLong(1).toVectorId()
                    }
                }
            }
        }
        existing + inserted
    }

    /**
     * Removes the mappings of the given hashes, but only those whose id no chunk row references;
     * hashes still in use keep their ids.
     */
    suspend fun releaseUnreferencedVectorIds(hashes: Set<String>) = database.transaction { connection ->
        if (hashes.isEmpty()) return@transaction
        connection.prepareStatement(
            """
            DELETE FROM chunk_hash_to_vector
            WHERE hash IN (${placeholders(hashes.size)})
            AND NOT EXISTS (SELECT 1 FROM chunk WHERE chunk.vector_id = chunk_hash_to_vector.id)
            """.trimIndent()
        ).use { statement ->
            var idx = 1
            for (hash in hashes.sorted()) {
                statement.setString(idx++, hash)
            }
            statement.executeUpdate()
        }
    }

    /**
     * Groups the chunks of a snapshot's linked clusters by vector id. pathFilter is a path prefix,
     * e.g. "src/" matches "src/a.kt". Vector ids with no matching chunk are absent. A missing or
     * deleted snapshot gives an empty map.
     */
    suspend fun findChunksByVectorIds(
        snapshot: Snapshot,
        vectorIds: Collection<VectorId>,
        pathFilter: String? = null,
    ): Map<VectorId, List<StoredChunk>> = database.readTransaction { connection ->
        if (vectorIds.isEmpty()) return@readTransaction emptyMap()
        val snapshotId = connection.findSnapshotId(snapshot.rev, includeDeleted = false) ?: return@readTransaction emptyMap()

        val sql = buildString {
            append(
                """
                SELECT ch.path, ch.from_offset, ch.to_offset, ch.type, ch.vector_id
                FROM chunk ch
                JOIN cluster_to_snapshot cts ON cts.cluster_pk_id = ch.cluster_pk_id
                WHERE cts.snapshot_id = ? AND ch.vector_id IN (${placeholders(vectorIds.size)})
                """.trimIndent()
            )
            if (pathFilter != null) {
                append(" AND ch.path LIKE ?")
            }
        }
        connection.prepareStatement(sql).use { statement ->
            var idx = 1
            // Binding order must follow the SQL: snapshot id first, then one value per vector id,
            // then the optional path pattern last.
            statement.setLong(idx++, snapshotId)
            for (id in vectorIds) {
                statement.setLong(idx++, id.asLong())
            }
            if (pathFilter != null) {
                statement.setString(idx, "$pathFilter%")
            }
            statement.executeQuery().use { rs ->
                val out = HashMap<VectorId, MutableList<StoredChunk>>(vectorIds.size)
                while (rs.next()) {
                    val vector = rs.getLong(5).toVectorId()
                    val position = SourcePosition(
                        relativePath = rs.getString(1),
                        startOffset = rs.getInt(2).toUInt(),
                        endOffset = rs.getInt(3).toUInt(),
                        null,
                    )
                    val chunk = StoredChunk(
                        pos = position,
                        type = IndexItemType.valueOf(rs.getString(4)),
                        vector = vector,
                    )
                    out.getOrPut(vector) { mutableListOf() }.add(chunk)
                }
                out
            }
        }
    }

    /**
     * Adds chunk rows to one cluster that is linked to the snapshot and not yet COMPLETED. A
     * filled snapshot or a completed cluster is only logged, while an unlinked cluster fails the
     * require. Rows are inserted sorted by path, type, start and end offset. INSERT OR IGNORE
     * skips rows that violate a uniqueness constraint instead of failing the batch. Skipped rows
     * are not counted when finalizeClusters compares chunk rows with chunksProcessed.
     */
    suspend fun storeChunks(snapshot: Snapshot, clusterId: String, chunks: List<StoredLocalChunk>) = database.transaction { connection ->
        if (chunks.isEmpty()) return@transaction

        val snapshotRow = connection.requireSnapshot(snapshot.rev)
        val clusterCtx = connection.findClusterContexts(snapshotRow.id, listOf(clusterId))[clusterId]

        // The snapshot check comes before the cluster require, so a filled snapshot returns
        // quietly even for an unknown cluster.
        if (snapshotRow.status.isFilled()) {
            logger.warn { "Can't store chunks for already filled snapshot $snapshot" }
            return@transaction
        }

        require(clusterCtx != null) { "Can't resolve cluster $clusterId for snapshot $snapshot" }
        if (clusterCtx.status == ClusterStatus.COMPLETED) {
            logger.warn { "Can't store chunks for completed cluster $clusterId for snapshot $snapshot" }
            return@transaction
        }

        val sortedChunks = chunks.sortedWith(
            compareBy(
                { it.pos.relativePath },
                { it.type },
                { it.pos.startOffset },
                { it.pos.endOffset },
            )
        )
        connection.prepareStatement(
            """
            INSERT OR IGNORE INTO chunk(cluster_pk_id, type, path, from_offset, to_offset, vector_id)
            VALUES (?, ?, ?, ?, ?, ?)
            """.trimIndent()
        ).use { statement ->
            val clusterPkId = clusterCtx.pkId
            for (chunk in sortedChunks) {
                statement.setLong(1, clusterPkId)
                statement.setString(2, chunk.type.name)
                statement.setString(3, chunk.pos.relativePath)
                statement.setLong(4, chunk.pos.startOffset.toLong())
                statement.setLong(5, chunk.pos.endOffset.toLong())
                statement.setLong(6, chunk.vector.asLong())
                statement.addBatch()
            }
            statement.executeBatch()
        }
    }

    /**
     * Returns null for missing or deleted snapshots. clusterCount counts every linked cluster,
     * whatever its status. vectorCount counts chunk rows across those clusters, not distinct
     * vector ids, so two chunks sharing a vector count twice.
     */
    suspend fun snapshotMetrics(snapshot: Snapshot): SnapshotMetadataMetrics? = database.readTransaction { connection ->
        val row = connection.findSnapshotRow(snapshot.rev, includeDeleted = false) ?: return@readTransaction null
        val clusterCount = connection.prepareStatement(
            "SELECT COUNT(*) FROM cluster_to_snapshot WHERE snapshot_id = ?"
        ).use { st ->
            st.setLong(1, row.id)
            st.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else 0L }
        }
        val vectorCount = connection.prepareStatement(
            """
            SELECT COUNT(*) FROM cluster_to_snapshot cts
            JOIN chunk ch ON ch.cluster_pk_id = cts.cluster_pk_id
            WHERE cts.snapshot_id = ?
            """.trimIndent()
        ).use { statement ->
            statement.setLong(1, row.id)
            statement.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else 0L }
        }
        SnapshotMetadataMetrics(
            vectorCount = vectorCount,
            clusterCount = clusterCount,
            filesCount = row.filesCount,
            filesSizeKB = row.filesSizeKB,
            filesProcessed = row.filesProcessed,
            kBytesProcessed = row.kBytesProcessed,
            locProcessed = row.locProcessed,
        )
    }

    /**
     * A cluster row as seen through its link to one snapshot: pkId is the cluster table's row id,
     * clusterId the logical id that callers pass in.
     */
    private data class ClusterContext(
        val pkId: Long,
        val clusterId: String,
        val status: ClusterStatus,
        val hash: String,
        val leafHash: String,
        val pathsHash: String,
        val user: String,
    )

    /**
     * Returns the clusters linked to the snapshot whose logical ids are in clusterIds, keyed by
     * logical id. Ids that are not linked are absent. If one logical id were linked twice, the row
     * read last would win.
     */
    private fun Connection.findClusterContexts(snapshotId: Long, clusterIds: Collection<String>): Map<String, ClusterContext> {
        if (clusterIds.isEmpty()) return emptyMap()
        prepareStatement(
            """
            SELECT cl.id, cl.cluster_id, cl.status, cl.hash, cl.leaf_hash, cl.paths_hash, cl.user
            FROM cluster cl
            JOIN cluster_to_snapshot cts ON cts.cluster_pk_id = cl.id
            WHERE cts.snapshot_id = ? AND cl.cluster_id IN (${placeholders(clusterIds.size)})
            """.trimIndent()
        ).use { statement ->
            statement.setLong(1, snapshotId)
            // Parameter 1 is the snapshot id, so the ids start at 2.
            clusterIds.forEachIndexed { idx, id -> statement.setString(2 + idx, id) }
            statement.executeQuery().use { rs ->
                return buildMap {
                    while (rs.next()) {
                        val ctx = ClusterContext(
                            pkId = rs.getLong(1),
                            clusterId = rs.getString(2),
                            status = ClusterStatus.entries[rs.getInt(3)],
                            hash = rs.getString(4),
                            leafHash = rs.getString(5),
                            pathsHash = rs.getString(6),
                            user = rs.getString(7),
                        )
                        put(ctx.clusterId, ctx)
                    }
                }
            }
        }
    }

    /**
     * Inserts each cluster as STARTED one at a time, so that RETURNING yields its generated row
     * id, then links all the new rows to the snapshot. zip pairs ids and row ids by position,
     * which holds because newPkIds is filled in input order.
     */
    private fun Connection.insertClusters(snapshotId: Long, user: String, clusters: List<FileClusterDTO>) {
        val newPkIds = ArrayList<Long>(clusters.size)
        prepareStatement(
            """
            INSERT INTO cluster(cluster_id, status, user, hash, leaf_hash, paths_hash)
            VALUES (?, ?, ?, ?, ?, ?)
            RETURNING id
            """.trimIndent()
        ).use { statement ->
            for (cluster in clusters) {
                statement.setString(1, cluster.id)
                statement.setInt(2, ClusterStatus.STARTED.ordinal)
                statement.setString(3, user)
                statement.setString(4, cluster.hash)
                statement.setString(5, cluster.childHash)
                statement.setString(6, cluster.pathsHash)
                statement.executeQuery().use { rs ->
                    if (rs.next()) {
                        newPkIds.add(rs.getLong(1))
                    } else {
                        throw IllegalArgumentException("Failed to insert cluster ${cluster.id}")
                    }
                }
            }
        }
        linkClustersToSnapshot(snapshotId, clusters.map { it.id }.zip(newPkIds))
    }

    /**
     * Links the existing row ids, so one cluster row ends up shared by the old and new snapshots.
     */
    private fun Connection.linkExistingClusters(snapshotId: Long, clusters: List<ClusterContext>) {
        linkClustersToSnapshot(snapshotId, clusters.map { it.clusterId to it.pkId })
    }

    private fun Connection.linkClustersToSnapshot(snapshotId: Long, idPairs: List<Pair<String, Long>>) {
        if (idPairs.isEmpty()) return
        prepareStatement(
            "INSERT INTO cluster_to_snapshot(snapshot_id, cluster_pk_id, cluster_id) VALUES (?, ?, ?)"
        ).use { statement ->
            for ((clusterId, pkId) in idPairs) {
                statement.setLong(1, snapshotId)
                statement.setLong(2, pkId)
                statement.setString(3, clusterId)
                statement.addBatch()
            }
            statement.executeBatch()
        }
    }

    /**
     * Inserts COMPLETED rows that copy user, hash and paths hash from the old cluster but take the
     * leaf hash from the new DTO, then links them to the new snapshot in input order.
     */
    private fun Connection.recreateClusters(
        snapshotId: Long,
        oldAndNew: List<Pair<ClusterContext, FileClusterDTO>>,
    ) {
        val newPkIds = ArrayList<Long>(oldAndNew.size)
        prepareStatement(
            """
            INSERT INTO cluster(cluster_id, status, user, hash, leaf_hash, paths_hash)
            VALUES (?, ?, ?, ?, ?, ?)
            RETURNING id
            """.trimIndent()
        ).use { statement ->
            for ((old, dto) in oldAndNew) {
                statement.setString(1, dto.id)
                statement.setInt(2, ClusterStatus.COMPLETED.ordinal)
                statement.setString(3, old.user)
                statement.setString(4, old.hash)
                statement.setString(5, dto.childHash)
                statement.setString(6, old.pathsHash)
                statement.executeQuery().use { rs ->
                    if (rs.next()) {
                        newPkIds.add(rs.getLong(1))
                    } else {
                        throw IllegalArgumentException("Failed to insert cluster ${dto.id}")
                    }
                }
            }
        }
        linkClustersToSnapshot(snapshotId, oldAndNew.map { it.second.id }.zip(newPkIds))
    }

    /**
     * For each cluster being finalized, compares chunksProcessed with the chunk rows stored under
     * its row id; a row id with no chunks counts as 0. Example: expected 12 with 10 rows stored
     * fails the require. Clusters without processedInfo, not in toFinalize, or not linked are not
     * checked.
     */
    private fun Connection.verifyChunkCounts(
        clusters: Set<FileClusterDTO>,
        existing: Map<String, ClusterContext>,
        toFinalize: Set<String>,
    ) {
        val expectedById = clusters
            .filter { it.processedInfo != null && toFinalize.contains(it.id) }
            .mapNotNull { dto ->
                val ctx = existing[dto.id] ?: return@mapNotNull null
                ctx.pkId to dto.processedInfo!!.chunksProcessed
            }
        if (expectedById.isEmpty()) return

        val pks = expectedById.map { it.first }
        val actualByPk = prepareStatement(
            """
            SELECT cluster_pk_id, COUNT(*) FROM chunk
            WHERE cluster_pk_id IN (${placeholders(pks.size)})
            GROUP BY cluster_pk_id
            """.trimIndent()
        ).use { statement ->
            pks.forEachIndexed { idx, pk -> statement.setLong(1 + idx, pk) }
            statement.executeQuery().use { rs ->
                buildMap {
                    while (rs.next()) {
                        put(rs.getLong(1), rs.getLong(2))
                    }
                }
            }
        }

        for ((pk, expected) in expectedById) {
            val actual = actualByPk[pk] ?: 0L
            require(expected == actual) {
                "Chunk count mismatch for cluster pk $pk: expected $expected, actual $actual"
            }
        }
    }

    /**
     * Both callers return early on an empty set, so the IN list always has at least one "?".
     */
    private fun Connection.findEmbeddingsByHash(hashes: Collection<String>): Map<String, VectorId> {
        prepareStatement(
            "SELECT hash, id FROM chunk_hash_to_vector WHERE hash IN (${placeholders(hashes.size)})"
        ).use { statement ->
            hashes.forEachIndexed { idx, h -> statement.setString(1 + idx, h) }
            statement.executeQuery().use { rs ->
                return buildMap {
                    while (rs.next()) {
                        put(rs.getString(1), rs.getLong(2).toVectorId())
                    }
                }
            }
        }
    }

    /**
     * Sums the processed stats of the snapshot's COMPLETED linked clusters and merges their
     * language maps by adding counts, e.g. {kt:3} and {kt:2, java:1} give {kt:5, java:1}. Clusters
     * whose languages column is NULL contribute no languages.
     */
    private fun Connection.aggregateClusterProcessedInfo(snapshotId: Long): ClusterProcessedInfo {
        var filesProcessed = 0L
        var chunksProcessed = 0L
        var kBytesProcessed = 0L
        var locProcessed = 0L
        val languages = HashMap<String, Long>()

        prepareStatement(
            """
            SELECT cl.files_processed, cl.chunks_processed, cl.kbytes_processed, cl.loc_processed, cl.languages
            FROM cluster_to_snapshot cts
            JOIN cluster cl ON cl.id = cts.cluster_pk_id
            WHERE cts.snapshot_id = ? AND cl.status = ?
            """.trimIndent()
        ).use { statement ->
            statement.setLong(1, snapshotId)
            statement.setInt(2, ClusterStatus.COMPLETED.ordinal)
            statement.executeQuery().use { rs ->
                while (rs.next()) {
                    filesProcessed += rs.getLong(1)
                    chunksProcessed += rs.getLong(2)
                    kBytesProcessed += rs.getLong(3)
                    locProcessed += rs.getLong(4)
                    parseLongMap(rs.getString(5)).forEach { (lang, count) ->
                        languages.merge(lang, count) { a, b -> a + b }
                    }
                }
            }
        }

        return ClusterProcessedInfo(
            filesProcessed = filesProcessed,
            chunksProcessed = chunksProcessed,
            kBytesProcessed = kBytesProcessed,
            locProcessed = locProcessed,
            langFileCount = languages,
        )
    }

    /**
     * Counts the linked clusters in COMPLETED status; finalizeSnapshot requires this to equal the
     * declared cluster count.
     */
    private fun Connection.completedClusterCount(snapshotId: Long): Long =
        prepareStatement(
            """
            SELECT COUNT(*) FROM cluster_to_snapshot cts
            JOIN cluster cl ON cl.id = cts.cluster_pk_id
            WHERE cts.snapshot_id = ? AND cl.status = ?
            """.trimIndent()
        ).use { statement ->
            statement.setLong(1, snapshotId)
            statement.setInt(2, ClusterStatus.COMPLETED.ordinal)
            statement.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else 0L }
        }

    /**
     * Enforces only an upper bound, so a snapshot may have fewer linked clusters than declared
     * while it is being filled. The exact count is enforced later by finalizeSnapshot.
     */
    private fun Connection.checkClusterCount(snapshotId: Long, expected: Long) {
        val actual = prepareStatement(
            "SELECT COUNT(*) FROM cluster_to_snapshot WHERE snapshot_id = ?"
        ).use { st ->
            st.setLong(1, snapshotId)
            st.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else 0L }
        }
        require(actual <= expected) {
            "Number of cluster records ($actual) exceeds total $expected defined in snapshot"
        }
    }

    /**
     * Recomputes the meta row from the whole snapshot table, deleted rows included, since neither
     * query filters by status. The latest snapshot is chosen by created_at.
     */
    private fun Connection.refreshScopeStats() {
        val totalSnapshots: Long
        val completedSnapshots: Long
        val totalFileSize: Long
        // An aggregate query without GROUP BY returns one row even for an empty table. There,
        // SUM(CASE ...) is NULL, which getLong reads as 0, and COALESCE gives 0 for the size.
        prepareStatement(
            "SELECT COUNT(*), SUM(CASE WHEN status = ? THEN 1 ELSE 0 END), COALESCE(SUM(files_size_kb), 0) FROM snapshot"
        ).use { statement ->
            statement.setInt(1, SnapshotStatus.COMPLETED.ordinal)
            statement.executeQuery().use { rs ->
                if (rs.next()) {
                    totalSnapshots = rs.getLong(1)
                    completedSnapshots = rs.getLong(2)
                    totalFileSize = rs.getLong(3)
                } else {
                    totalSnapshots = 0
                    completedSnapshots = 0
                    totalFileSize = 0
                }
            }
        }

        val lastSnapshotAtOrNull: Long?
        val lastSnapshotFilesCount: Long
        val lastSnapshotFilesSizeKB: Long
        prepareStatement(
            "SELECT created_at, files_count, files_size_kb FROM snapshot ORDER BY created_at DESC LIMIT 1"
        ).use { statement ->
            statement.executeQuery().use { rs ->
                if (rs.next()) {
                    lastSnapshotAtOrNull = rs.getLong(1)
                    lastSnapshotFilesCount = rs.getLong(2)
                    lastSnapshotFilesSizeKB = rs.getLong(3)
                } else {
                    lastSnapshotAtOrNull = null
                    lastSnapshotFilesCount = 0
                    lastSnapshotFilesSizeKB = 0
                }
            }
        }

        // Updates only the existing row 1; if that row is missing, nothing is written and nothing
        // fails.
        prepareStatement(
            """
            UPDATE meta SET
                last_snapshot_at = ?,
                last_snapshot_files_count = ?,
                last_snapshot_files_size_kb = ?,
                total_snapshot_count = ?,
                completed_snapshot_count = ?,
                total_file_size_kb = ?
            WHERE id = 1
            """.trimIndent()
        ).use { statement ->
            if (lastSnapshotAtOrNull != null) {
                statement.setLong(1, lastSnapshotAtOrNull)
            } else {
                statement.setNull(1, Types.INTEGER)
            }
            statement.setLong(2, lastSnapshotFilesCount)
            statement.setLong(3, lastSnapshotFilesSizeKB)
            statement.setLong(4, totalSnapshots)
            statement.setLong(5, completedSnapshots)
            statement.setLong(6, totalFileSize)
            statement.executeUpdate()
        }
    }

    /**
     * Deleted snapshots count as missing, and a missing snapshot throws IllegalArgumentException,
     * which aborts the calling method.
     */
    private fun Connection.requireSnapshot(revision: String): StoredSnapshotRow =
        findSnapshotRow(revision, includeDeleted = false)
            ?: throw IllegalArgumentException("Can't resolve snapshot revision=$revision")
}
