/*
 * Holds the project directory and read-write repository file storage for OSS indexing jobs.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.model.storage.RepoFileStorageReadWrite
import java.nio.file.Path

class OssIndexJobParams(
    val projectDir: Path,
    val ossFileStorage: RepoFileStorageReadWrite,
)
