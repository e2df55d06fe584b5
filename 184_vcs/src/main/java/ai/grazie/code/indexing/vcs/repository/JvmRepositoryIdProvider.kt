/*
 * Resolves a repository id and display name for a project directory. It prefers an id derived from
 * the git remote URL and otherwise hashes the canonical directory path together with the local
 * host name. Both public accessors go through one resolve step that computes the pair once and
 * stores it in a field, so later calls reuse it.
 */
package ai.grazie.code.indexing.vcs.repository

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.model.repository.RepositoryIdProvider
import ai.grazie.code.indexing.model.repository.RepositoryIdUtils
import ai.grazie.code.indexing.types.utils.HashUtils
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.net.InetAddress
import java.nio.file.Path

/**
 * JVM implementation of [RepositoryIdProvider] that derives repository identity from git
 * metadata when available and from the canonical project directory path as a fallback.
 */
class JvmRepositoryIdProvider(
    private val projectDir: Path,
    private val gitProviders: EmbGitProviders<Path>,
) : RepositoryIdProvider {
    /**
     * Null until the first resolve; both accessors then read this same pair.
     */
    private var resolved: ResolvedRepository? = null

    override suspend fun repositoryId(): String = resolve().id

    override suspend fun repositoryDisplayName(): String = resolve().displayName

    private suspend fun resolve(): ResolvedRepository {
        resolved?.let { return it }

        return doResolve().also { resolved = it }
    }

    private suspend fun doResolve(): ResolvedRepository {
        val isGitRepo = GitLogUtils.isGitRepo(gitProviders, projectDir)

        if (isGitRepo) {
            val remoteUrl = GitLogUtils.getGitRemoteUrl(projectDir, gitProviders)
            val remoteUrlId = if (remoteUrl != null) RepositoryIdUtils.getRepositoryIdByUrl(remoteUrl) else null
            // A null or blank id, for example when no remote URL is found, falls through to the
            // directory-based id, as do projects that are not git repositories.
            if (!remoteUrlId.isNullOrBlank()) {
                return ResolvedRepository(
                    id = remoteUrlId,
                    displayName = remoteUrlId,
                )
            }
        }

        val canonicalPath = canonicalProjectPath()
        val id = generateDirectoryId(canonicalPath)
        // fileName is null for a root path such as "/", so the whole path string becomes the name.
        val displayName = canonicalPath.fileName?.toString() ?: canonicalPath.toString()

        return ResolvedRepository(
            id = id,
            displayName = displayName,
        )
    }

    private fun generateDirectoryId(canonicalPath: Path): String {
        val pathStr = canonicalPath.toString()
        // Host name is mixed in, so the same path on two machines yields different ids.
        val hostName = InetAddress.getLocalHost().hostName
        val id = HashUtils.stringHash(pathStr + hostName)

        logger.info { "Generated directory id: $id for path $pathStr and host $hostName" }

        return id
    }

    /**
     * toRealPath resolves symlinks and throws if the path does not exist, in which case the
     * absolute, normalized path is used instead.
     */
    private fun canonicalProjectPath(): Path =
        runCatching { projectDir.toRealPath() }
            .getOrElse { projectDir.toAbsolutePath().normalize() }

    private data class ResolvedRepository(
        val id: String,
        val displayName: String,
    )

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }
}
