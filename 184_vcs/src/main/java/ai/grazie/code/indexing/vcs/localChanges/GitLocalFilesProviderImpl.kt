/*
 * Presents the project directory as it stands at a git revision by overlaying a local change set
 * onto the working tree. Added files are hidden from listings and reads, while removed files and
 * removed directories are put back into listings. Contents of modified or removed files come from
 * the revision through the git providers, with a 10 MB cap. The constructor turns the change set
 * into local relative paths, records which directories lost files or subdirectories, and folds
 * ignored files into the added set. Directories whose whole contents were added are computed
 * lazily on the first getDirsInDir call and are then left out of directory listings.
 */
package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.annotation.TestOnly
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitFilesChangeSet
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbLocalRelativePath
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.InputStream
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink

/**
 * The revision is passed to the git providers whenever a modified or removed file must be read as
 * it was committed; the change set lists the paths that differ between that revision and the disk.
 */
class GitLocalFilesProviderImpl(
    val projectDir: Path,
    val fileSystemProvider: EmbFileSystemProvider<Path>,
    val documentProvider: EmbDocumentProvider<Path, *>,
    val gitProviders: EmbGitProviders<Path>,
    val revision: String,
    localFilesChangeSet: EmbGitFilesChangeSet<Path>,
    ignoreFiles: Set<EmbNormalizedRelativePath<Path>> = emptySet(),
) : GitLocalFilesProvider<Path> {

    override val usesGit: Boolean
        get() = true

    /**
     * Replaced once more at the end of init, after ignored files are merged into added; it is not
     * changed after construction.
     */
    private var gitChangeSet: LocalFilesChangeSet<Path>

    /**
     * Parent directory of each removed file. getFilesInDir uses it to restore removed files, and
     * collectAddedDirs uses it to refuse fully-added status.
     */
    private val dirsWithRemovedFiles: MutableSet<EmbLocalRelativePath<Path>> by lazy { mutableSetOf() }
    /**
     * Maps a directory to the removed child directories that no longer exist on disk. For removed
     * a/b/c/f.txt where a/b/c and a/b are gone but a exists, it gets a→{a/b} and a/b→{a/b/c}.
     */
    private val dirsWithRemovedDirs: MutableMap<EmbLocalRelativePath<Path>, MutableSet<EmbLocalRelativePath<Path>>> by
        lazy { mutableMapOf() }

    private val ignoreFiles: MutableSet<EmbLocalRelativePath<Path>> by lazy { mutableSetOf() }

    /**
     * Directories with all of their files added
     * Don't add directories into here if at least one file was deleted
     *
     * Directories are actually added in [collectAddedDirs]
     */
    private val addedDirs: MutableSet<EmbLocalRelativePath<Path>> by lazy { mutableSetOf() }
    /**
     * Set after the first collectAddedDirs run so the directory scan happens only once.
     */
    private var addedDirsCollected = false

    init {
        val added = localFilesChangeSet.added.map { it.toLocalPath(fileSystemProvider) }.toSet()
        val removed = localFilesChangeSet.removed.map { it.toLocalPath(fileSystemProvider) }.toSet()
        val modified = localFilesChangeSet.modified.map { it.toLocalPath(fileSystemProvider) }.toSet()
        gitChangeSet = LocalFilesChangeSet(added, removed, modified)

        gitChangeSet.removed.forEach { removedFile ->
            dirsWithRemovedFiles.add(removedFile.parentDirectory)
            // Resolved against projectDir because the existence checks in getRemovedDirsForPath
            // need real disk paths.
            for ((parent, removedDir) in getRemovedDirsForPath(removedFile.resolvePath(projectDir))) {
                dirsWithRemovedDirs.getOrPut(parent) { mutableSetOf() }.add(removedDir)
            }
        }

        // regardless of actual change set we need not to send ignored files
        val newAdded = gitChangeSet.added.toMutableSet()
        // Treating ignored files as added hides them from file listings and makes content reads
        // return null.
        newAdded.addAll(ignoreFiles.map { it.toLocalPath(fileSystemProvider) })
        gitChangeSet = LocalFilesChangeSet(newAdded, gitChangeSet.removed, gitChangeSet.modified)
    }

    private suspend fun collectAddedDirs() {
        val addedGroupInfo = collectAddedDirInfo(gitChangeSet.added)


        val allAddedDirs = hashSetOf<EmbLocalRelativePath<Path>>()
        // Every directory from an added file's parent up to the top of the relative path.
        allAddedDirs.addAll(addedGroupInfo.childDirsMap.keys)
        allAddedDirs.addAll(addedGroupInfo.childDirsMap.values.flatten())

        // Descending sort: to check child dirs for parent dirs too
        val sortedDirs = allAddedDirs.sortedByDescending { it.path }


        // These dirs are stored locally, as we unite them with actually added dirs in the end
        val fullyAdded = hashSetOf<EmbLocalRelativePath<Path>>()
        for (dir in sortedDirs) {
            val addedChildDirs = addedGroupInfo.childDirsMap[dir].orEmpty()
            val childDirs = mutableListOf<Path>()
            val childFiles = mutableListOf<Path>()
            val dirPath = dir.resolvePath(projectDir)
            // Splits the directory's on-disk entries into subdirectories and other files so both
            // counts can be compared with the added-file counts.
            fileSystemProvider.list(dirPath).forEach { file ->
                if (fileSystemProvider.isDirectory(file)) {
                    childDirs.add(file)
                } else {
                    childFiles.add(file)
                }
            }

            // A directory qualifies when every file in it on disk is added, none of its files or
            // subdirectories were removed, and every subdirectory leads to added files. Example: x
            // holds f1 and f2, both added, and no subdirectories, so x qualifies.
            if (childFiles.size == addedGroupInfo.files.getOrDefault(dir, 0) &&
                dir !in dirsWithRemovedFiles &&
                childDirs.size == addedChildDirs.size && // dir has children which are not in added
                !dirsWithRemovedDirs.containsKey(dir) // some dir was removed inside this dir
            ) {
                // Children were handled earlier in the loop. If x also holds a subdirectory y with
                // an unchanged file, y is not in fullyAdded, so x is rejected too.
                if (addedChildDirs.all { fullyAdded.contains(it) }) {
                    // only if all child dirs are fully added then this one is fully added too
                    fullyAdded.add(dir)
                }
            }
        }

        addedDirs.addAll(fullyAdded)
    }

    /**
     * childDirsMap links each directory to its child directories on the way to added files; files
     * counts the added files directly inside each directory.
     */
    class DirGroupInfo {
        val childDirsMap: MutableMap<EmbLocalRelativePath<Path>, MutableSet<EmbLocalRelativePath<Path>>> = mutableMapOf()
        val files: MutableMap<EmbLocalRelativePath<Path>, Int> = mutableMapOf()
    }

    private fun collectAddedDirInfo(addedFiles: Set<EmbLocalRelativePath<Path>>): DirGroupInfo {
        val groupInfo = DirGroupInfo()
        for (p in addedFiles) {
            val parentDir = p.parentDirectory
            groupInfo.files[parentDir] = (groupInfo.files[parentDir] ?: 0) + 1

            // Walks upward until parentDirectory returns the same path, meaning the top of the
            // relative path was reached, and records each parent→child link.
            var child = parentDir
            while (true) {
                val parent = child.parentDirectory
                if (parent.path != child.path) {
                    groupInfo.childDirsMap.getOrPut(parent) { mutableSetOf() }.add(child)
                    child = parent
                } else {
                    break
                }
            }

            // Makes sure a leaf directory with no added subdirectories is still a key, so
            // collectAddedDirs considers it.
            groupInfo.childDirsMap.putIfAbsent(parentDir, mutableSetOf())
        }

        return groupInfo
    }

    /**
     * @return Set of Pairs of (Parent dir which exists) and (Removed child dir)
     */
    private fun getRemovedDirsForPath(removedPath: Path): Set<Pair<EmbLocalRelativePath<Path>, EmbLocalRelativePath<Path>>> {
        // Starts at the removed file's own directory, which may itself be gone.
        var currentDir = removedPath.parent
        val result = mutableSetOf<Pair<EmbLocalRelativePath<Path>, EmbLocalRelativePath<Path>>>()

        // Stops at the first ancestor that still exists, or at the filesystem root where parent is
        // null.
        while (!currentDir.exists() && currentDir.parent != null) {
            val parent = currentDir.parent
            result.add(fileSystemProvider.localRelativePath(projectDir, parent) to
                    fileSystemProvider.localRelativePath(projectDir, currentDir))
            currentDir = currentDir.parent
        }
        return result
    }

    /**
     * Returns the regular files on disk that are neither added nor ignored, plus removed files
     * under this directory that are put back from the change set.
     */
    override suspend fun getFilesInDir(parent: Path): Set<Path> {
        val filteredPaths = mutableSetOf<Path>()

        if (parent.exists() && parent.isDirectory()) {
            fileSystemProvider.list(parent).forEach { file ->
                val relativePath = fileSystemProvider.localRelativePath(projectDir, file)
                val notDirectory = !fileSystemProvider.isDirectory(file)
                val fileIsAdded = relativePath in gitChangeSet.added
                val fileIsIgnored = relativePath in ignoreFiles

                if (notDirectory && !fileIsAdded && !fileIsIgnored) {
                    filteredPaths.add(file)
                }
            }
        }

        val relativeParent = fileSystemProvider.localRelativePath(projectDir, parent)
        if (relativeParent in dirsWithRemovedFiles) {
            // The directory may no longer exist on disk, so removed files are resolved to paths
            // that may not exist.
            gitChangeSet.removed.filter { relativeParent.contains(it) }.forEach { file ->
                filteredPaths.add(file.resolvePath(projectDir))
            }
        }

        return filteredPaths
    }

    /**
     * The first call runs the one-time fully-added scan. Subdirectories on disk are kept unless
     * fully added, and removed subdirectories recorded for this parent are added back.
     */
    override suspend fun getDirsInDir(parent: Path): Set<Path> {
        if (!addedDirsCollected) {
            logger.info { "Started collecting added dirs" }
            collectAddedDirs()
            logger.info { "Finished collecting added dirs" }
            addedDirsCollected = true
        }

        val filteredPaths = mutableSetOf<Path>()

        if (parent.exists() && parent.isDirectory()) {
            fileSystemProvider.list(parent).forEach { dir ->
                val isDirectory = fileSystemProvider.isDirectory(dir)
                // filter out fully added dirs
                if (isDirectory && fileSystemProvider.localRelativePath(projectDir, dir) !in addedDirs) {
                    filteredPaths.add(dir)
                }
            }
        }

        val relParent = fileSystemProvider.localRelativePath(projectDir, parent)
        val removedDirsPaths = dirsWithRemovedDirs[relParent] ?: setOf()

        filteredPaths.addAll(removedDirsPaths.map { it.resolvePath(projectDir) })

        return filteredPaths
    }

    /**
     * Modified and removed files are read from the revision; added files have no revision content
     * and give null. Other files match the revision, so they are read from the document provider
     * unless they are large.
     */
    override suspend fun getCharsByPath(path: Path): CharSequence? {
        val localRelativePath = fileSystemProvider.localRelativePath(projectDir, path)
        if (localRelativePath in gitChangeSet.modified || localRelativePath in gitChangeSet.removed) {
            return getContentsAtRevisionWithSizeCheck(gitProviders, path)
        }
        if (localRelativePath in gitChangeSet.added) {
            logger.warn { "Getting contents for file which was added in diff $localRelativePath" }
            return null
        }

        if (with(GitCleanRevisionFileProvider) { path.isLarge() }) {
            logger.warn { "Skip large file: $localRelativePath" }
            return null
        }
        return documentProvider.charsByPath(path)
    }

    /**
     * Follows the same cases as getCharsByPath, but unchanged files are streamed straight from
     * disk. Revision contents are re-encoded as UTF-8 bytes.
     */
    override suspend fun getFileInputStream(path: Path): InputStream? {
        val localRelativePath = fileSystemProvider.localRelativePath(projectDir, path)

        fun fallback(): InputStream? {
            if (with(GitCleanRevisionFileProvider) { path.isLarge() }) {
                logger.warn { ("Attempt to read large file") }
                return null
            }
            return path.inputStream()
        }

        if (localRelativePath !in gitChangeSet.modified && localRelativePath !in gitChangeSet.removed) {
            if (localRelativePath in gitChangeSet.added) {
                logger.warn { "Getting contents for file which was added in diff $localRelativePath" }
                return null
            }
            return fallback()
        }
        // Null here means the revision content is missing or over the size limit, and that null is
        // returned to the caller.
        val chars = getContentsAtRevisionWithSizeCheck(gitProviders, path)
        return chars?.byteInputStream(Charsets.UTF_8)
    }

    /**
     * Returns null when the provider yields null or the text exceeds 10485760 UTF-8 bytes.
     * Cancellation is rethrown so coroutine cancellation still propagates, and any other failure
     * falls back to the document text or an empty string.
     */
    private suspend fun getContentsAtRevisionWithSizeCheck(
        embGitProviders: EmbGitProviders<Path>, path: Path,
    ): String? {
        val localRelativePath = fileSystemProvider.normalizedRelativePath(projectDir, path)
        val contents = try {
            embGitProviders.getContentsAtRevision(projectDir, revision, localRelativePath)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn { "Failed to get contents of $localRelativePath: ${e.message}" }
            // Fall back to the document contents, or empty if there are none
            documentProvider.charsByPath(path)?.toString() ?: ""
        }
        // 10 MB limit
        if (contents == null || contents.toByteArray().size > 10 * 1024 * 1024) {
            logger.warn { "Skip contents of modified large file: $localRelativePath" }
            return null
        }
        return contents
    }

    override suspend fun isSymbolicLink(path: Path): Boolean {
        return path.isSymbolicLink()
    }


    /**
     * Changed files count as large when their revision content is missing or over the 10 MB cap;
     * unchanged files use the clean-revision size check.
     */
    override suspend fun isLarge(path: Path): Boolean {
        val localRelativePath = fileSystemProvider.localRelativePath(projectDir, path)

        // File is changed, so it was not committed
        val notCommitted = localRelativePath in gitChangeSet.added || localRelativePath in gitChangeSet.modified ||
                localRelativePath in gitChangeSet.removed

        return if (notCommitted) {
            // Contents at the revision are missing or too large
            getContentsAtRevisionWithSizeCheck(gitProviders, path) == null
        } else {
            with(GitCleanRevisionFileProvider) { path.isLarge() }
        }
    }


    /**
     * Runs the same one-time collection as getDirsInDir, without logging, and returns the live
     * set.
     */
    @TestOnly
    suspend fun getAddedDirsTest(): Set<EmbLocalRelativePath<Path>> {
        if (!addedDirsCollected) {
            collectAddedDirs()
            addedDirsCollected = true
        }
        return addedDirs
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }
}
