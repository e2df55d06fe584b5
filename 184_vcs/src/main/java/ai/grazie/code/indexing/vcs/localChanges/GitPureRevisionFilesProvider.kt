package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitBatchReader
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.model.exceptions.IndexingGitException
import ai.grazie.code.indexing.model.exceptions.IndexingProcessException
import ai.grazie.code.indexing.types.vcs.GitBlobInfo
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.code.indexing.vcs.ce.backport.GitRevisionTree
import ai.grazie.code.indexing.vcs.ignore.CommittedSpec
import ai.grazie.code.indexing.vcs.ignore.CommittedSpec.PathKind
import ai.grazie.code.indexing.vcs.ignore.IgnoreSpecChangesReporter
import ai.grazie.code.indexing.vcs.ignore.UnreadableIgnoreSpecException

import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

/**
 * Files provider that reads only the files committed at a given git revision.
 * The working tree is not consulted.
 */
@Suppress("TooManyFunctions")
class GitPureRevisionFilesProvider(
    /** Git project root. */
    private val projectDir: Path,
    /** Path resolver. */
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val gitProviders: EmbGitProviders<Path>,
    /** Git revision to read files from (e.g. "HEAD", commit SHA). */
    private val revision: String,
    private val ignoreSpecChangesReporter: IgnoreSpecChangesReporter? = null,
) : GitLocalFilesProvider<Path> {

    companion object {
        private val logger = KotlinLogging.logger {}

        /** Parses a hex-encoded blob SHA into raw bytes. */
        private fun hexToBytes(hex: String): ByteArray {
            // Each pair of hex digits becomes one byte, so "a1ff" gives [0xa1, 0xff] (0xff stored
            // as -1). Any non-hex character makes digitToInt throw.
            return ByteArray(hex.length / 2) { i ->
                ((hex[i * 2].digitToInt(16) shl 4) or hex[i * 2 + 1].digitToInt(16)).toByte()
            }
        }
    }

    override val usesGit: Boolean = true

    override val readsIgnoreSpecsFromRevision: Boolean = true

    /** Counts paths skipped because their name cannot be encoded in the platform charset. */
    private val skippedUnencodableNames = AtomicInteger(0)

    /** Per-revision tree cache, created on first use. */
    private val tree by lazy { GitRevisionTree(projectDir, revision) }

    private val batchReader: EmbGitBatchReader by lazy {
        gitProviders.createBatchReader(projectDir, revision, fileSystemProvider)
    }

    /**
     * Validates that the revision exists by running a trivial `git ls-tree`.
     * Returns `true` if the revision is valid, `false` otherwise.
     * Does not throw — caller decides how to handle invalid revisions.
     */
    suspend fun validateRevision(): Boolean = try {
        // Any failure, including an unknown revision, is logged and turned into false.
        gitProviders.lsTree(projectDir, revision, "", 1)
        true
    } catch (e: Exception) {
        logger.warn { "Failed to validate revision $revision: ${e.message}" }
        false
    }

    /**
     * Returns the immediate child files of [parent] at the target git revision.
     * Serves from the per-revision tree cache rather than running `git ls-tree`.
     */
    override suspend fun getFilesInDir(parent: Path): Set<Path> {
        val relativePath = fileSystemProvider.normalizedRelativePath(projectDir, parent).path
        // An empty relative path means the parent is the project root itself.
        val baseDir = if (relativePath.isEmpty()) projectDir else projectDir.resolve(relativePath)
        return resolveChildrenWithNameFallback(baseDir, relativePath, tree.filesInDir(relativePath))
    }

    /**
     * Returns the immediate child directories of [parent] at the target git revision.
     * Serves from the per-revision tree cache rather than running `git ls-tree`.
     */
    override suspend fun getDirsInDir(parent: Path): Set<Path> {
        val relativePath = fileSystemProvider.normalizedRelativePath(projectDir, parent).path
        val baseDir = if (relativePath.isEmpty()) projectDir else projectDir.resolve(relativePath)
        return resolveChildrenWithNameFallback(baseDir, relativePath, tree.subdirsInDir(relativePath))
    }

    /**
     * Resolves tree child names into children of [baseDir] (absolute).
     *
     * [Path.resolve] throws an [InvalidPathException] when a name cannot be encoded in the
     * platform charset; such names are skipped, counted and logged.
     */
    internal fun resolveChildrenWithNameFallback(
        baseDir: Path, relativeDir: String, names: Collection<String>,
    ): Set<Path> = names.mapNotNullTo(LinkedHashSet()) { name ->
        try {
            baseDir.resolve(name)
        } catch (_: InvalidPathException) {
            // This count is only read in close(), where one summary warning is logged.
            skippedUnencodableNames.incrementAndGet()
            val where = if (relativeDir.isEmpty()) name else "$relativeDir/$name"
            logger.warn {
                "Skipping file whose name is not encodable in the platform charset (sun.jnu.encoding=" +
                        "${System.getProperty("sun.jnu.encoding")}): $where"
            }
            null
        }
    }

    /**
     * Checks the target revision's tree for symlinks.
     */
    override suspend fun isSymbolicLink(path: Path): Boolean {
        val relative = fileSystemProvider.normalizedRelativePath(projectDir, path)
        return tree.isSymlink(relative.path)
    }

    /**
     * Releases the per-directory listing cache for [path].
     */
    override fun releaseDir(path: Path) {
        val relativePath = fileSystemProvider.normalizedRelativePath(projectDir, path).path
        tree.release(relativePath)
    }

    /**
     * Returns the text content of the file at [path] at the target git revision.
     * Symlinks, missing files and files over the size limit yield `null`.
     */
    override suspend fun getCharsByPath(path: Path): CharSequence? {
        // A symlink is refused before reading, so its blob is never returned as file text.
        if (isSymbolicLink(path)) {
            return null
        }
        val relative = fileSystemProvider.normalizedRelativePath(projectDir, path)

        return try {
            // The limit is 10 MiB (10 * 1024 * 1024). A null result means the path is missing at
            // the revision. Null content means the blob exceeds the limit.
            val result = batchReader.getSizeAndContent(relative.path, 10485760L)
            if (result == null) {
                logger.warn { "File not found: $relative" }
                null
            } else if (result.content == null) {
                logger.warn { "Skip large file: $relative (size: ${result.size})" }
                null
            } else {
                result.content
            }
        } catch (e: Exception) {
            logger.warn { "Failed to get contents of $relative at revision $revision: ${e.message}" }
            null
        }
    }

    /**
     * Returns a byte stream of the file at [path] at the target git revision.
     */
    override suspend fun getFileInputStream(path: Path): InputStream? {
        if (isSymbolicLink(path)) {
            return null
        }
        val relative = fileSystemProvider.normalizedRelativePath(projectDir, path)

        return try {
            val result = batchReader.getSizeAndContentBytes(relative.path, 10485760L)
            // Unlike getCharsByPath, a missing or oversized file yields null here without a log
            // entry.
            result?.content?.let { ByteArrayInputStream(it) }
        } catch (e: Exception) {
            logger.warn { "Failed to get contents of $relative at revision $revision: ${e.message}" }
            null
        }
    }

    override suspend fun isLarge(path: Path): Boolean {
        val relative = fileSystemProvider.normalizedRelativePath(projectDir, path)
        return tree.isLarge(relative.path)
    }

    override suspend fun readIgnoreSpecAtRevision(path: Path): String? {
        val relative = fileSystemProvider.normalizedRelativePath(projectDir, path).path

        val spec = CommittedSpec.read(
            relative,
            { kindAtRevision(it, isLinkTarget = it != relative) },
            {
                // A null result here means the tree lists the path but git returned nothing, so it
                // is raised as an error. An oversized spec instead passes its null content on.
                val result = batchReader.getSizeAndContent(it, 10485760L)
                    ?: throw IndexingGitException(
                        "Git gave nothing for $it at revision $revision, though the tree lists it",
                    )
                result.content
            },
        )

        val committed = (spec as? CommittedSpec.Content)?.text
        // The reporter runs before the Unreadable check, so an unreadable spec is still reported
        // as present, with null text. "Present" means any result other than Absent.
        ignoreSpecChangesReporter?.report(path, spec != CommittedSpec.Absent, committed)
        if (spec == CommittedSpec.Unreadable) {
            throw UnreadableIgnoreSpecException("$relative cannot be read from git at revision $revision")
        }
        return committed
    }

    /**
     * The kind of [relative] at the revision the tree was built from. A name listed among
     * the files of its directory is answered from the tree listing; otherwise a link target
     * is looked up with `git ls-tree`, and anything else is absent.
     */
    private suspend fun kindAtRevision(relative: String, isLinkTarget: Boolean): PathKind {
        val name = relative.substringAfterLast('/')
        // A top-level name has no '/', so its directory is "", the project root.
        val dir = relative.substringBeforeLast('/', missingDelimiterValue = "")
        // Only the file listing is consulted, so a directory with this name falls through to the
        // link-target or ABSENT branch.
        if (name in tree.filesInDir(dir)) {
            return if (tree.isSymlink(relative)) PathKind.SYMLINK else PathKind.FILE
        }
        return if (isLinkTarget) {
            CommittedSpec.kindOf(gitProviders.lsTreeEntry(projectDir, revision, relative))
        } else {
            // The spec path itself is not listed, so it is absent.
            PathKind.ABSENT
        }
    }

    override suspend fun isDirectoryAtRevision(path: Path): Boolean {
        val relative = fileSystemProvider.normalizedRelativePath(projectDir, path).path
        // An empty relative path is the project root, which is always a directory.
        if (relative.isEmpty()) {
            return true
        }
        val name = relative.substringAfterLast('/')
        val dir = relative.substringBeforeLast('/', missingDelimiterValue = "")
        return name in tree.subdirsInDir(dir)
    }

    override suspend fun blobInfo(path: Path): GitBlobInfo {
        val relative = fileSystemProvider.normalizedRelativePath(projectDir, path)
        // Both the SHA and the size must be in the tree. A missing one throws rather than
        // returning partial info.
        val blobSha = tree.blobSha(relative.path)
            ?: throw IndexingProcessException("No blob SHA found for $relative")
        val blobSize = tree.fileSize(relative.path)
            ?: throw IndexingProcessException("No blob size found for $relative")

        return GitBlobInfo(
            hexToBytes(blobSha),
            blobSize,
        )
    }

    override fun close() {
        // The per-name warnings are summed into one line at close. A skipped directory is never
        // listed, so nothing under it is counted.
        val skipped = skippedUnencodableNames.get()
        if (skipped > 0) {
            logger.warn {
                "Skipped $skipped path(s) whose names are not encodable in the platform charset " +
                        "(sun.jnu.encoding=${System.getProperty("sun.jnu.encoding")}) " +
                        "while indexing $revision in $projectDir; a skipped directory also hides its whole subtree"
            }
        }
        // Each close has its own try, so a failure closing the batch reader still lets the tree
        // close.
        try {
            batchReader.close()
        } catch (e: Exception) {
            logger.warn { "Error closing batch reader: ${e.message}" }
        }
        try {
            tree.close()
        } catch (e: Exception) {
            logger.warn { "Error closing revision tree: ${e.message}" }
        }
    }
}
