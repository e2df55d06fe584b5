package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.repository.Repository
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotIndexerType
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeMetadata
import ai.grazie.indexing.storage.model.ClusterStatus
import ai.grazie.indexing.storage.model.SnapshotStatus
import ai.grazie.utils.mpp.time.Timestamp
import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.Connection
import java.sql.ResultSet
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

private val logger = KotlinLogging.logger {}

/**
 * Zero yields "NULL" instead of an empty list, so the SQL text keeps an element.
 */
internal fun placeholders(count: Int): String = if (count == 0) "NULL" else List(count) { "?" }.joinToString(", ")

internal fun jsonStringList(values: List<String>): String = Json.encodeToString(ListSerializer(String.serializer()), values)
internal fun jsonLongMap(values: Map<String, Long>): String = Json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), values)
internal fun parseLongMap(json: String?): Map<String, Long> =
    if (json.isNullOrBlank()) emptyMap() else Json.decodeFromString(MapSerializer(String.serializer(), Long.serializer()), json)

internal fun Connection.findSnapshotRow(
    revision: String,
    includeDeleted: Boolean,
): StoredSnapshotRow? {
    val sql = buildString {
        append(
            "SELECT id, status, clusters, files_count, files_size_kb, files_processed, kbytes_processed, loc_processed " +
                "FROM snapshot WHERE revision = ?"
        )
        // Status is stored as the enum ordinal, so reordering SnapshotStatus entries changes the
        // meaning of existing rows.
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

/**
 * The column order must match the 1-based indices read in toSnapshotRowFull.
 */
internal const val SNAPSHOT_SELECT_FULL = """SELECT id, revision, branches, created_at, user, clusters, status, indexer_type, library_version,
              files_count, files_size_kb, files_processed, kbytes_processed, loc_processed,
              permanent, languages, committer_time
       FROM snapshot"""

/**
 * getLong returns 0 for SQL NULL. wasNull must be checked right after reading column 17 so a
 * missing committer time stays null.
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

private fun decodeBranches(json: String): Set<String> =
    Json.decodeFromString(ListSerializer(String.serializer()), json).toSet()

private fun decodeLanguages(json: String): Map<String, Long> =
    Json.decodeFromString(MapSerializer(String.serializer(), Long.serializer()), json)

// Unknown indexer type names fall back to UNSPECIFIED
private fun parseIndexerType(name: String): SnapshotIndexerType =
    runCatching { SnapshotIndexerType.valueOf(name) }.getOrElse { SnapshotIndexerType.UNSPECIFIED }

internal fun StoredSnapshotRowFull.toMetadata(repository: Repository, connection: Connection): SnapshotMetadata {
    // A filled status reports 100. Otherwise the value is the share of linked clusters that are
    // COMPLETED, truncated. For example, 3 of 8 gives 37. With no clusters it is 0.
    val isFilled = status.isFilled()
    val completenessValue = if (isFilled) 100u
    else if (clusters > 0L) {
        val completed = connection.prepareStatement(
            "SELECT COUNT(*) FROM cluster_to_snapshot cts\n" +
                "JOIN cluster cl ON cl.id = cts.cluster_pk_id\n" +
                "WHERE cts.snapshot_id = ? AND cl.status = ?"
        ).use { st ->
            st.setLong(1, id)
            // Cluster status is also matched by ordinal.
            st.setInt(2, ClusterStatus.COMPLETED.ordinal)
            st.executeQuery().use { rs ->
                if (rs.next()) rs.getLong(1) else 0L
            }
        }
        (completed * 100.0 / clusters).toInt().coerceIn(0, 100).toUInt()
    } else 0u

    val committerTimestamp = committerTime?.let { Timestamp.of(it) }

    // isFilled below checks for COMPLETED only, independently of the isFilled() used for the
    // percentage.
    return SnapshotMetadata(
        extended = SnapshotExtended(
            repositoryId = repository.id,
            revision = revision,
            indexerType = parseIndexerType(indexerType),
            snapshotBranches = decodeBranches(branchesJson),
            indexVersion = libraryVersion,
            committerDate = committerTimestamp,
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
 * Read access to the snapshots, clusters and vectors of one repository
 * in a local SQLite index.
 */
internal class LocalIndexStorage(
    private val connection: Connection,
    private val repository: Repository,
) : IndexStorage {
    /**
     * Returns null for a missing revision and also for a DELETED one.
     */
    override suspend fun snapshot(
        revision: String,
        get: (ActiveSnapshotOperator.() -> StorageTreeOperation<LocalStorageTreeOperator>)?
    ): ConnectedSnapshotStorage? {
        val row = connection.snapshotRowFull(revision, includeDeleted = false) ?: run {
            logger.debug { "Snapshot not found: repository=${repository.id}, revision=$revision" }
            return null
        }
        return ActiveConnectedSnapshotStorage(
            connection = connection,
            get = { get?.let { it() } },
            snapshotId = row.id,
            metadata = row.toMetadata(repository, connection),
        )
    }

    /**
     * An empty request returns early, so no "IN ()" clause is built.
     */
    override suspend fun snapshots(vararg revisions: String): List<ConnectedSnapshotStorage> {
        if (revisions.isEmpty()) return emptyList()

        // Loads all requested snapshot rows with a single query.
        val placeholders = revisions.joinToString(",") { "?" }

        // Unlike the single-revision lookup, this does not filter DELETED rows. Rows come back in
        // query order, and revisions with no row are simply absent. Each unfilled row runs its own
        // completeness count.
        return connection.prepareStatement(SNAPSHOT_SELECT_FULL + " WHERE revision IN ($placeholders)")
            .use { st ->
                revisions.forEachIndexed { i, rev -> st.setString(i + 1, rev) }
                st.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            val row = rs.toSnapshotRowFull()
                            add(
                                ActiveConnectedSnapshotStorage(
                                    connection = connection,
                                    get = null,
                                    snapshotId = row.id,
                                    metadata = row.toMetadata(repository, connection),
                                )
                            )
                        }
                    }
                }
            }
    }

    /**
     * A profile that is not LocalStorageProfile fails the require. A missing or deleted revision
     * throws SnapshotNotFoundException.
     */
    override suspend fun snapshot(query: SnapshotQuery): SnapshotVectorStorage {
        val profile = query.storage
        require(profile is LocalStorageProfile) { "Expected LocalStorageProfile, got ${profile::class}" }

        val row = connection.findSnapshotRow(profile.revision, includeDeleted = false) ?: throw SnapshotNotFoundException(
            repositoryId = repository.id,
            revision = profile.revision,
            includeDeleted = false,
        )

        val snapshotId = row.id
        val clusterCount = row.clusters
        // With no clusters, the vector query is skipped.
        if (clusterCount == 0L) {
            return EmptySnapshotVectorStorage(profile.revision)
        }

        val vectors = connection.prepareStatement(
            "SELECT cl.idx, v.vector " +
                "FROM vector v " +
                "JOIN cluster cl ON cl.id = v.cluster_id " +
                "WHERE cl.snapshot_id = ? " +
                "ORDER BY cl.idx"
        ).use { st ->
            st.setLong(1, snapshotId)
            st.executeQuery().use { rs ->
                val vectors = Array(clusterCount.toInt()) { EmptyVectorContainer }
                while (rs.next()) {
                    val idx = rs.getInt(1)
                    val vectorBytes = rs.getBytes(2)
                    // A second vector for the same idx replaces the first.
                    vectors[idx] = LocalVectorContainer(vectorBytes)
                }
                vectors.toList()
            }
        }

        return LocalSnapshotVectorStorage(profile, vectors)
    }

    override suspend fun snapshotMetadatas(mappings: Map<Repository, List<String>>): List<SnapshotMetadata> {
        return internalBatchSnapshots(connection, mappings, includeDeleted = false)
    }

    /**
     * Every request gets an entry. The value is null when nothing matched or when the matching key
     * has no chunk count.
     */
    override suspend fun checkClusterExistence(requests: List<ExistingClusterRequest>): Map<ExistingClusterKey, Long?> {
        if (requests.isEmpty()) return emptyMap()

        // Strip to distinct cluster keys for the DB query (same digest can appear
        // in multiple snapshots but we only need the count once).
        val distinctClusterKeys = requests.distinctBy { it.cluster }
        val pathToUnit: MutableMap<String, CollectedUnit> = mutableMapOf()
        val filePathToAllClusterKeys = mutableMapOf<String, List<ExistingClusterKey>>()

        distinctClusterKeys.forEach { request ->
            request.cluster.allPaths().forEach { path ->
                val collectedUnit = if (!pathToUnit.containsKey(path)) {
                    CollectedUnit(path, FileStyle.DELETED, "")
                } else pathToUnit[path]!!

                filePathToAllClusterKeys[path] =
                    (filePathToAllClusterKeys[path] ?: emptyList<ExistingClusterKey>()) + request.cluster

                val nextState = collectedUnit.state.replaceBy(request.cluster.style)
                if (nextState != collectedUnit.state) {
                    // The oid is taken only when the state changes, so it comes from the cluster
                    // that set the current state.
                    pathToUnit[path] = collectedUnit.copy(state = nextState, oid = request.cluster.theirs.oid.orEmpty())
                }
            }
        }

        // Only paths that end up ORIGINAL are looked up.
        val synced = pathToUnit.filter { (_, unit) -> unit.state == FileStyle.ORIGINAL }
        val results = mutableMapOf<ExistingClusterKey, Long?>()

        // The q is crafted to show whether it was the same file in the past
        val sql = "WITH pairs(path, frame_oid) AS (VALUES ${placeholders(synced.size)})" +
            " SELECT chunk, path, frame_oid" +
            " FROM ( SELECT path, frame_oid FROM pairs ) p" +
            " JOIN (" +
            "   SELECT frame_to_chunk.frame, path_to_file.path, frame_to_chunk.chunk" +
            "   FROM path_to_file" +
            "   JOIN frame_to_chunk ON path_to_file.snapshot_content_id = frame_to_chunk.snapshot_content_id AND path_to_file.frame = frame_to_chunk.frame" +
            " ) ex ON (ex.frame = p.frame_oid)"
        connection.prepareStatement(sql).use { rs ->
            synced.entries.forEachIndexed { index, (path, unit) ->
                rs.setString(index * 2 + 0x01, path)
                rs.setString(index * 2 + 0x02, unit.oid)
            }

            rs.executeQuery().use { execute ->
                while (execute.next()) {
                    val path = execute.getString(2)
                    val cluster = execute.getString(1)

                    val all = filePathToAllClusterKeys[path] ?: emptyList()
                    // A returned chunk matches a key by either its ours or its theirs name.
                    all.filter { key -> key.ours.name == cluster || key.theirs.name == cluster }
                        .forEach { key ->
                            val chunkCount = key.chunks
                            if (chunkCount == null) {
                                logger.debug { "Chunk count missing for cluster <chunk=$cluster, path=$path>" }
                            }

                            // A later match for the same key overwrites the earlier one.
                            // Conflicting counts are only logged.
                            if (key in results && results[key] != chunkCount) {
                                logger.warn { "Different cluster result with different chunk # for ${key.ours} into $path" }
                            }

                            results[key] = chunkCount
                        }
                }
            }
        }

        logger.debug { "Looked up ${requests.size} clusters, found matches with ${results.size} units." }
        // Duplicate requests for one cluster all receive the same value.
        return requests.associate { request ->
            request.cluster to results[request.cluster]
        }
    }

    override fun close() {
        // The database is closed by LocalIndexScope
    }
}
