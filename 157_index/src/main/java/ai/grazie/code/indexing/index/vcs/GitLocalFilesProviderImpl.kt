/*
 * Presents a project directory as it was at a given git revision by combining the working tree
 * with parsed diffs. The constructor merges every non-empty diff into one change set and records
 * the parent directories of removed files and their missing ancestors; ignored files are counted
 * as added. Directory listings hide added files and wholly new directories, and put removed files
 * and directories back in. Content reads take modified or removed files from git at `revision`,
 * return null for added files, and read the disk otherwise. Detection of new directories runs
 * lazily, on the first `getDirsInDir` call.
 */
package ai.grazie.code.indexing.index.vcs

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.charsByPath
import ai.grazie.code.files.model.isDirectory
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.code.indexing.types.vcs.RelativePath
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists

class GitLocalFilesProviderImpl(
  val projectDir: Path,
  val fileSystemProvider: FileSystemProvider.Select<Path>,
  val documentProvider: DocumentProvider<Path, *>,
  val revision: String,
  diffs: Set<String>,
  ignoreFiles: Set<RelativePath> = emptySet(),
) : GitLocalFilesProvider<Path> {
  override val usesGit = true

  /**
   * Union of the changes from all diffs, built in `init` through `mergeWith`.
   */
  private val gitChangeSet: GitFilesChangeSet by lazy {
    GitFilesChangeSet(mutableSetOf(), mutableSetOf(), mutableSetOf())
  }

  /**
   * Parent directories of removed files; `getFilesInDir` looks here to decide when it must re-add
   * removed files under a listed directory.
   */
  private val dirsWithRemovedFiles: MutableSet<RelativePath> by lazy { mutableSetOf() }
  /**
   * Ancestors of removed files that no longer exist on disk; `getDirsInDir` re-adds each one under
   * its parent.
   */
  private val removedDirs: MutableSet<RelativePath> by lazy { mutableSetOf() }
  private val ignoreFiles: MutableSet<RelativePath> by lazy { mutableSetOf() }


  private val addedDirs: MutableSet<RelativePath> by lazy { mutableSetOf() }
  /**
   * Makes the traversal for new directories run only once, on the first `getDirsInDir` call.
   */
  private var addedDirsCollected: Boolean = false

  init {
    diffs.forEach { diff ->
      if (diff.isNotEmpty()) {
        val newChanges = GitDiffUtils.toFilesChangeSet(diff)
        newChanges.removed.forEach {
          dirsWithRemovedFiles.add(it.parentDirectory)
          removedDirs.addAll(getRemovedDirsForPath(it.getPath(projectDir)))
        }

        gitChangeSet.mergeWith(newChanges)
      }
    }
    // Ignored files are treated as added
    gitChangeSet.added.addAll(ignoreFiles)
  }

  /**
   * Starts a traversal from the parent of each added file and reuses one accumulator, so later
   * starts return early for directories already marked.
   */
  private suspend fun collectAddedDirs() {
    val dirsForFiles = gitChangeSet.added.fold(mutableSetOf<RelativePath>()) { acc, pathInfo ->
      collectAddedDirs(pathInfo.parentDirectory.getPath(projectDir), acc)
    }

    addedDirs.addAll(dirsForFiles)
  }

  /**
   * Returns a set of paths that do not exist on disk
   * and are a part of the removed files (dirs)
   * E.g. for path "settings/test/test.txt" may return ["settings/test", "settings"]
   */
  private fun getRemovedDirsForPath(path: Path): Set<RelativePath> {
    var p = path.parent
    val result = mutableSetOf<RelativePath>()

    // Climbs until the first ancestor that exists. For example, if `settings/test` and `settings`
    // are both gone, this yields both, and nothing above them.
    while (!p!!.exists()) {
      result.add(RelativePath(projectDir, p))
      p = p.parent
    }

    return result
  }

  override suspend fun getFilesInDir(parent: Path): Set<Path> {
    val filteredPaths = fileSystemProvider.list(parent)
      .filter { path ->
        val relativePath = RelativePath(projectDir, path)
        // Keeps only plain files that are not added in the diffs, because those files did not
        // exist at the revision.
        return@filter !fileSystemProvider.isDirectory(path) &&
          !gitChangeSet.added.contains(relativePath) &&
          !ignoreFiles.contains(relativePath)
      }.toMutableSet()

    val current = RelativePath(projectDir, parent)
    // Removed files are absent on disk, so the ones that this directory contains are added back.
    if (current in dirsWithRemovedFiles) {
      gitChangeSet.removed
        .filter { current.contains(it) }
        .forEach { pathInfo ->
          filteredPaths.add(
            pathInfo.getPath(
              projectDir
            )
          )
        }
    }

    return filteredPaths
  }

  override suspend fun getDirsInDir(parent: Path): Set<Path> {
    if (!addedDirsCollected) {
      collectAddedDirs()
      addedDirsCollected = true
    }

    val filteredPaths = fileSystemProvider.list(parent)
      .filter { path ->
        val relativePath = RelativePath(projectDir, path)
        fileSystemProvider.isDirectory(path) &&
          (!gitChangeSet.added.any { relativePath.contains(it) } || relativePath !in addedDirs)
      }.toMutableSet()

    val current = RelativePath(projectDir, parent)
    // Only removed directories whose direct parent is this directory, so each one is listed
    // exactly once, under its parent.
    val removedDirsInDir = removedDirs.filter { it.parentDirectory == current }
      .map { it.getPath(projectDir) }

    filteredPaths.addAll(removedDirsInDir)

    return filteredPaths
  }

  override suspend fun getCharsByPath(path: Path): CharSequence? {
    val relativePath = RelativePath(projectDir, path)

    return when {
      // Files that were changed or deleted since the revision are read from git, so the caller
      // sees their old contents.
      relativePath in gitChangeSet.modified || relativePath in gitChangeSet.removed -> getContentsAtRevisionWithSizeCheck(
        path
      )

      // An added file did not exist at the revision, so there is nothing to return.
      relativePath in gitChangeSet.added -> {
        logger.warning { "Getting contents for file which was added in diff $relativePath" }
        null
      }

      else -> {
        // Unchanged files are read from disk unless they are large.
        if (GitCleanRevisionFileProvider.isLarge(path)) {
          logger.warning { "Skip large file: $relativePath" }
          return null
        }
        documentProvider.charsByPath(path)
      }
    }
  }

  override suspend fun getFileInputStream(path: Path): InputStream? {
    val relativePath = RelativePath(projectDir, path)
    when {
      relativePath in gitChangeSet.modified || relativePath in gitChangeSet.removed -> {
        val contents: String? = getContentsAtRevisionWithSizeCheck(path)

        if (contents == null) {
          return null
        }

        // Kotlin's `toByteArray()` encodes as UTF-8.
        return ByteArrayInputStream(contents.toByteArray())
      }

      relativePath in gitChangeSet.added -> {
        logger.warning { "Getting contents for file which was added in diff $relativePath" }
        return null
      }

      else -> {
        if (GitCleanRevisionFileProvider.isLarge(path)) {
          logger.warning { "Attempt to read large file" }
          return null
        }

        return Files.newInputStream(path)
      }
    }
  }

  private suspend fun getContentsAtRevisionWithSizeCheck(path: Path): String? {
    val relativePath = RelativePath(projectDir, path)

    // If git fails, the disk contents are used instead, or an empty string when there are none.
    val contents = try {
      GitCommandProvider.getContentsAtRevision(projectDir, revision, relativePath.path)
    } catch (e: Exception) {
      logger.warning { "Failed to get contents of $relativePath: ${e.message}" }
      documentProvider.charsByPath(path)?.toString() ?: ""
    }

    // 10 MiB limit
    if (contents.toByteArray().size > 10 * 1024 * 1024) {
      logger.warning { "Skip contents of modified large file: $relativePath" }
      return null
    }

    return contents
  }

  override suspend fun isLarge(path: Path): Boolean {
    val relativePath = RelativePath(projectDir, path)

    // Unchanged files are judged on disk. Any changed path is judged by the size of its revision
    // contents, which means a full git read.
    return if (relativePath !in gitChangeSet.modified && relativePath !in gitChangeSet.removed && relativePath !in gitChangeSet.added) {
      GitCleanRevisionFileProvider.isLarge(path)
    } else {
      getContentsAtRevisionWithSizeCheck(path) == null
    }
  }

  /**
   * `childrenVisited` marks the second visit to a directory, after its subdirectories have been
   * processed.
   */
  data class DirectoryNode(val childrenVisited: Boolean, val path: Path)

  // Here we calculate if there are any completely new directories (i.e. with all files added)
  // It is used to make sure that files and directories which hadn't changed are not filtered out.
  // For this purpose we go from the most deep directories and search for newly created directories.
  suspend fun collectAddedDirs(startDir: Path, addedDirs: MutableSet<RelativePath>): MutableSet<RelativePath> {
    val stack = mutableListOf<DirectoryNode>()

    /**
     * A start directory that an earlier call already marked needs no traversal.
     */
    if (RelativePath(projectDir, startDir) in addedDirs) {
      return addedDirs
    }

    stack.add(DirectoryNode(false, startDir))

    /**
     * Post-order depth-first traversal. A candidate directory is pushed again before its children,
     * so it is popped after them. Example: if `a/x` is added and every file in `a/b` is added,
     * `a/b` is marked first and then `a`.
     */
    while (stack.isNotEmpty()) {
      val dir = stack.removeLast()

      if (dir.childrenVisited) {
        if (ifAllFilesBelongToSet(dir.path, gitChangeSet.added)) {
          val children = getChildDirs(dir.path)
          // A directory counts as new only if every subdirectory was marked as well.
          if (children.map { RelativePath(projectDir, it) }.all { it in addedDirs }) {
            addedDirs.add(RelativePath(projectDir, dir.path))
          }
        }
      } else {
        if (RelativePath(projectDir, dir.path) !in addedDirs) {
          if (ifAllFilesBelongToSet(dir.path, gitChangeSet.added)) {
            stack.add(DirectoryNode(true, dir.path))
          }
          stack.addAll(getChildDirs(dir.path).map { DirectoryNode(false, it) })
        }
      }
    }

    return addedDirs
  }

  private suspend fun getChildDirs(path: Path) =
    fileSystemProvider.list(path)
      .filter { fileSystemProvider.isDirectory(it) }

  /**
   * Ignores subdirectories, so a directory with no files returns true.
   */
  suspend fun ifAllFilesBelongToSet(dir: Path, pathSet: Set<RelativePath>): Boolean {
    val files = fileSystemProvider.list(dir)

    for (file in files) {
      val relativePath = RelativePath(projectDir, file)
      if (!fileSystemProvider.isDirectory(file) && relativePath !in pathSet) {
        return false
      }
    }

    return true
  }

  companion object {
    /**
     * One logger shared by all instances.
     */
    val logger: MPPLogger = LoggerFactory.create(GitLocalFilesProviderImpl::class)
  }
}
