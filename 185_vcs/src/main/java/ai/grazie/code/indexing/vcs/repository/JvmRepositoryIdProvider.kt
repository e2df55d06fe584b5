/*
 * Derives a repository id for the project directory. If the directory is a git repository with a
 * remote URL that maps to a non-blank id, that id is used; otherwise it hashes the directory path
 * together with the local host name.
 */
package ai.grazie.code.indexing.vcs.repository

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.model.repository.RepositoryIdProvider
import ai.grazie.code.indexing.types.utils.HashUtils
import ai.grazie.code.indexing.types.vcs.RepositoryIdUtils
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import io.github.oshai.kotlinlogging.KotlinLogging
import java.net.InetAddress
import java.nio.file.Path

class JvmRepositoryIdProvider(
    private val projectDir: Path,
    private val gitProviders: EmbGitProviders<Path>,
) : RepositoryIdProvider {

    companion object {
        val logger = KotlinLogging.logger {}
    }

    override suspend fun repositoryId(): String? {
        val isGitRepo = GitLogUtils.isGitRepo(gitProviders, projectDir)
        if (!isGitRepo) {
            // Non-git directories skip the remote lookup and get the path-and-host id directly.
            return generateDirectoryId()
        }
        val remoteUrl = GitLogUtils.getGitRemoteUrl(projectDir, gitProviders)

        // Fall back to a directory-based id when the remote URL yields no usable id
        val remoteUrlId = remoteUrl?.let { RepositoryIdUtils.getRepositoryIdByUrl(it) }
        return if (!remoteUrlId.isNullOrBlank()) remoteUrlId else generateDirectoryId()
    }

    private fun generateDirectoryId(): String {
        val pathStr = projectDir.toString()
        // Including the host name gives the same path on different machines different ids;
        // getLocalHost can throw UnknownHostException, which is not caught here.
        val hostName = InetAddress.getLocalHost().hostName

        val id = HashUtils.stringHash(pathStr + hostName)
        logger.info { "Generated directory id: $id for path $pathStr and host $hostName" }
        return id
    }
}
