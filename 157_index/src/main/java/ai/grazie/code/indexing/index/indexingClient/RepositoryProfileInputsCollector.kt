/*
 * Gathers the inputs for a repository profile: a bounded listing of project files, the text of a
 * root README and the contents of root manifest files, plus a hash over those inputs. The collect
 * method walks directories breadth-first through the git local files provider and filters every
 * entry through an ExcludedPathsValidator built for the project. Only depth-0 files are kept aside
 * for the README and manifest lookup. Listing and reading failures are swallowed, so they yield
 * empty or missing pieces rather than exceptions.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.utils.ExcludedPathsValidator
import ai.grazie.code.indexing.model.profile.RepositoryProfileInputs
import ai.grazie.code.indexing.types.utils.HashUtils
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import java.nio.file.Path
import kotlin.collections.ArrayDeque
import kotlin.io.path.name

object RepositoryProfileInputsCollector {
    /**
     * Overall cap on listed files, checked both before dequeuing a directory and for each file
     * added.
     */
    private const val MAX_FILES = 5_000
    /**
     * Root is depth 0; subdirectories are queued only while depth < 12, so files at depth 12 are
     * still listed but nothing deeper.
     */
    private const val MAX_DEPTH = 12
    private const val MAX_MANIFEST_CHARS = 4_000
    private const val MAX_README_CHARS = 12_000

    private val README_NAMES = setOf("readme.md", "readme.txt", "readme", "readme.rst", "readme.markdown")
    private val MANIFEST_NAMES = setOf(
        "package.json",
        "build.gradle",
        "build.gradle.kts",
        "settings.gradle",
        "settings.gradle.kts",
        "pom.xml",
        "go.mod",
        "cargo.toml",
        "pyproject.toml",
        "setup.py",
        "requirements.txt",
        "composer.json",
        "gemfile",
        "build.sbt",
        "pubspec.yaml",
    )

    /**
     * Builds a breadth-first listing of up to [MAX_FILES] project files (paths relative to [projectDir],
     * at most [MAX_DEPTH] levels deep), the first [MAX_README_CHARS] characters of a root README, and
     * manifest files at the project root (capped at [MAX_MANIFEST_CHARS] characters each).
     * Paths reported as excluded are skipped.
     */
    suspend fun collect(
        projectDir: Path,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        workspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
    ): RepositoryProfileInputs {
        val excluded = ExcludedPathsValidator(
            fileSystemProvider,
            workspaceProvider,
            gitLocalFilesProvider,
            projectDir,
        )

        val files = mutableListOf<String>()
        val rootFiles = mutableListOf<Path>()
        run {
            // Queue entry pairing a directory with its distance from projectDir.
            data class Q(val dir: Path, val depth: Int)

            val queue = ArrayDeque<Q>()
            queue.addLast(Q(projectDir, 0))
            while (queue.isNotEmpty() && files.size < MAX_FILES) {
                val (dir, depth) = queue.removeFirst()
                for (file in listFiles(gitLocalFilesProvider, excluded, dir)) {
                    // Example: with 4,998 files collected and 10 in the current directory, only 2
                    // are added before the cap stops the walk.
                    if (files.size >= MAX_FILES) break
                    files.add(fileSystemProvider.normalizedRelativePath(projectDir, file).path)
                    // Only files directly in projectDir are kept as paths for the README and
                    // manifest lookup below.
                    if (depth == 0) rootFiles.add(file)
                }
                if (depth < MAX_DEPTH) {
                    for (subDir in listDirs(gitLocalFilesProvider, excluded, dir)) {
                        queue.addLast(Q(subDir, depth + 1))
                    }
                }
            }
        }

        // rootFiles keep the name-sorted order, so the first README-like name in that order wins;
        // names match case-insensitively, and a read error or null content gives a null readme.
        val readme = rootFiles.firstOrNull { it.name.lowercase() in README_NAMES }
            ?.let { runCatching { gitLocalFilesProvider.getCharsByPath(it)?.toString()?.take(MAX_README_CHARS) }.getOrNull() }

        val manifests = rootFiles
            .filter { it.name.lowercase() in MANIFEST_NAMES }
            .mapNotNull { path ->
                runCatching {
                    // Null content or a read error drops this manifest through mapNotNull.
                    gitLocalFilesProvider.getCharsByPath(path)?.toString()?.let {
                        // The manifest is keyed by the bare file name, not a relative path.
                        RepositoryProfileInputs.ManifestFile(path.name, it.take(MAX_MANIFEST_CHARS))
                    }
                }.getOrNull()
            }

        return RepositoryProfileInputs(readme = readme, fileListing = files, manifests = manifests)
    }

    /** Hashes a canonical string built from the inputs; manifests are ordered by path. */
    fun inputsHash(inputs: RepositoryProfileInputs): String = HashUtils.stringHash(
        buildString {
            // Separators keep the README, listing and manifests from running together, so moving
            // text between sections changes the hash.
            append(inputs.readme.orEmpty()).append(' ')
            // Listing order counts toward the hash; it stays stable because every directory's
            // entries are sorted by name and the walk is breadth-first.
            inputs.fileListing.forEach { append(it).append('\n') }
            append(' ')
            inputs.manifests.sortedBy { it.path }.forEach { append(it.path).append(':').append(it.content).append(' ') }
        },
    )

    private suspend fun listFiles(
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        excluded: ExcludedPathsValidator,
        dir: Path,
    ): List<Path> = runCatching {
        // Any failure yields an empty list, so an unreadable directory adds nothing but the walk
        // goes on.
        gitLocalFilesProvider.getFilesInDir(dir).orEmpty().filter { !excluded.isExcluded(it) }.sortedBy { it.name }
    }.getOrElse { emptyList() }

    private suspend fun listDirs(
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        excluded: ExcludedPathsValidator,
        dir: Path,
    ): List<Path> = runCatching {
        // Excluded directories are dropped here, so their whole subtree is never queued.
        gitLocalFilesProvider.getDirsInDir(dir).orEmpty().filter { !excluded.isExcluded(it) }.sortedBy { it.name }
    }.getOrElse { emptyList() }
}
