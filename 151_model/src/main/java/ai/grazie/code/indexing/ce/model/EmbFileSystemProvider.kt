package ai.grazie.code.indexing.ce.model

/** Provides access to the file system, independent of a Platform. */
interface EmbFileSystemProvider<Path : Any> {
  /**
   * Directory and file checks are separate, so a path that fails one need not pass the other.
   */
  suspend fun isDirectory(path: Path): Boolean
  suspend fun isFile(path: Path): Boolean
  suspend fun list(path: Path): List<Path>
  suspend fun name(path: Path): String
  /**
   * The content comes back as one array, so the whole file is held in memory at once.
   */
  suspend fun read(path: Path): ByteArray
  suspend fun isFileHeadTextBased(path: Path): Boolean

  /**
   * Creates local-relative path with platform-specific separator (i.e `\` on Windows and `/` on Posix)
   */
  fun localRelativePath(path: String): EmbLocalRelativePath<Path>

  /**
   * Creates local-relative path with platform-specific separator (i.e `\` on Windows and `/` on Posix)
   */
  fun localRelativePath(parent: Path, absolutePath: Path): EmbLocalRelativePath<Path>

  /**
   * Creates relative path with `/` as separator for cross-platform compatibility.
   */
  fun normalizedRelativePath(path: String): EmbNormalizedRelativePath<Path>

  /**
   * Creates relative path with `/` as separator for cross-platform compatibility.
   */
  fun normalizedRelativePath(parent: Path, absolutePath: Path): EmbNormalizedRelativePath<Path>
}
