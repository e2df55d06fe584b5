package ai.grazie.code.indexing.ce.model

/**
 * Batch Git object reader for efficient bulk reads.
 *
 * The reader must always be [closed][close] after use.
 */
interface EmbGitBatchReader : AutoCloseable {
  /**
   * Returns both the file size and content for [relativePath], or null if the object does not exist or can't be read.
   *
   * @param relativePath path to the file relative to the repository root
   */
  suspend fun getSizeAndContent(relativePath: String, maxSize: Long = Long.MAX_VALUE): EmbGitBatchResult?

  /**
   * Returns both the file size and content for [relativePath], or null if the object does not exist or can't be read.
   *
   * @param relativePath path to the file relative to the repository root
   * @param maxSize maximum range to read (inclusive)
   */
  suspend fun getSizeAndContentBytes(relativePath: String, maxSize: Long = Long.MAX_VALUE): EmbGitBatchResultBytes?

  /**
   * Returns only the file size for [relativePath], or null if the object does not exist or can't be read.
   */
  suspend fun getSize(relativePath: String): Long?
}
