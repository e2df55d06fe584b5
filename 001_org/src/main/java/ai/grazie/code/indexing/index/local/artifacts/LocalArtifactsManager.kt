/*
 * Keeps a local resource tree under root/local, made of an indices directory, a runtime directory
 * and a server directory named by version, and downloads any missing required artifacts into it.
 * Construction prunes the tree: it removes stray entries, server versions other than the current
 * one, and a legacy embark-local directory. A download first fetches every missing archive in
 * parallel into a temporary directory, making up to three rounds. It then unzips each archive into
 * its artifact's destination. IOExceptions during this are logged and not rethrown.
 */
package ai.grazie.code.indexing.index.local.artifacts

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.prepareGet
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.absolutePathString
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@ExperimentalPathApi
class LocalArtifactsManager(root: Path) {
    private val resourcesRoot = root.resolve("local")

    /**
     * This initializer runs before the init block, and reading serverRoot here creates the
     * directory chain. That lets clearUnusedResources list resourcesRoot without it being absent.
     */
    private val requiredArtifacts = listOf(
        NativeServerArtifact(serverRoot),
    )

    /**
     * Lazy, so no HTTP client is built unless a download actually happens.
     */
    private val httpClient: HttpClient by lazy { HttpClient(CIO) }

    init {
        clearUnusedResources()
        removeOutdatedServers()

        val oldResourcesPath = root.resolve("embark-local")
        if (oldResourcesPath.exists()) {
            oldResourcesPath.deleteRecursively()
        }
    }

    // The server directory is named after the server version.
    internal val serverRoot: Path
        get() {
            // Each read creates the directory if it is missing. removeSiblingsOf keeps only this
            // name under server.
            val serverPath = resourcesRoot.resolve("server").resolve("3.0.185")
            serverPath.createDirectories()

            return serverPath
        }

    /**
     * Like runtimeRoot below, every access creates the directory, so callers never get a missing
     * path.
     */
    val indicesRoot: Path
        get() = resourcesRoot.resolve("indices").apply { createDirectories() }

    val serverRuntimeRoot: Path
        get() = resourcesRoot.resolve("runtime").apply { createDirectories() }

    suspend fun downloadArtifactsIfNecessary() = withContext(downloadContext) {
        // Keeps the artifacts whose checkPresent is false; an empty list means nothing is
        // downloaded.
        val artifacts = requiredArtifacts.filterNotTo(mutableListOf()) { it.checkPresent() }
        if (artifacts.isEmpty()) return@withContext
        logger.info { "Embedding search artifacts are not present, starting the download..." }
        try {
            downloadArtifacts(artifacts)
        } catch (e: CancellationException) {
            logger.info { "Artifacts downloading was canceled" }
            // Rethrown so that coroutine cancellation still propagates after being logged.
            throw e
        }
    }

    /**
     * Returns a fresh instance on each call, bound to the current server directory.
     */
    fun getServerArtifact(): NativeServerArtifact = NativeServerArtifact(serverRoot)

    /** Downloads the server when it is missing; true when its binary is there. */
    suspend fun prepareServer(): Boolean {
        downloadArtifactsIfNecessary()
        // Download failures are only logged, so a false result here is how callers learn that
        // preparation failed.
        return getServerArtifact().checkPresent()
    }

    /**
     * Only IOException is caught by this try expression; other exceptions reach the caller.
     */
    private suspend fun downloadArtifacts(artifacts: List<DownloadableArtifact>) = try {
        // 1. Download archives to the temp directory
        val archivesRoot = withContext(Dispatchers.IO) {
            Files.createTempDirectory("embedding-search-artifacts")
        }.also { it.createDirectories() }

        downloadArchives(artifacts, archivesRoot)
        logger.info { "Downloaded embedding search artifacts into ${resourcesRoot.absolutePathString()}" }

        // 2. Unpack archives to the resources directory
        for (artifact in artifacts) {
            val destination = artifact.destination
            val remoteArchiveName = artifact.archiveName
            // Deleting first means the unpacked content replaces any previous destination instead
            // of merging with it.
            destination.deleteRecursively()
            val archive = archivesRoot.resolve(remoteArchiveName)
            unpackArtifactsArchive(archive, destination)
        }
        logger.info { "Extracted embedding search artifacts into the ${resourcesRoot.absolutePathString()}" }

        // 3. Cleanup
        archivesRoot.deleteRecursively()
    } catch (t: IOException) {
        logger.warn { "Failed to download semantic search artifacts: $t" }
    }

    private fun unpackArtifactsArchive(archiveFile: Path, destination: Path) {
        logger.info { "Extracting $archiveFile into $destination" }
        archiveFile.unzip(destination)
        // The archive is removed once unpacked, leaving the temp directory empty for its final
        // deletion.
        Files.delete(archiveFile)
    }

    /**
     * Deletes every entry of the resources root except the indices, server and runtime directories.
     */
    private fun clearUnusedResources() {
        // For entries indices, server and tmp, only tmp is deleted.
        resourcesRoot.listDirectoryEntries()
            .filter { it.name !in listOf("indices", "server", "runtime") }
            .forEach { it.deleteRecursively() }
    }

    /**
     * Deletes the directories of server versions other than the current one.
     */
    private fun removeOutdatedServers() {
        removeSiblingsOf(serverRoot)
    }

    private fun removeSiblingsOf(path: Path) {
        // For server/3.0.100 and server/3.0.185, only 3.0.100 is removed.
        val parent = path.parent
        parent.listDirectoryEntries()
            .filter { it.name != path.name }
            .forEach { it.deleteRecursively() }
    }

    private suspend fun downloadArchives(artifacts: List<DownloadableArtifact>, archivesRoot: Path) {
        coroutineScope {
            var attempt = 0
            while (true) {
                // Missing archives are recomputed by file existence each round, so a failed
                // download must delete its partial file (see the catch below) to be retried.
                val remaining = artifacts.filterNot { it.isArchivePresentIn(archivesRoot) }
                if (remaining.isEmpty()) break
                // add a delay between attempts
                if (attempt > 0) {
                    // Round one starts at once; rounds two and three each wait 2 seconds first.
                    delay(2000.milliseconds)
                }

                logger.info { "Starting ${attempt + 1} attempt to download archives with embedding search artifacts" }
                remaining
                    .map {
                        // Each archive downloads in its own child coroutine. Non-cancellation
                        // errors are caught inside, so one failure doesn't cancel its siblings
                        // through the coroutineScope.
                        launch {
                            val archivePath = archivesRoot.resolve(it.archiveName)
                            try {
                                downloadFile(it.downloadLink, archivePath)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                logger.warn { "Failed to download ${it.downloadLink}: $e" }
                                Files.deleteIfExists(archivePath)
                            }
                        }
                    }
                    .joinAll()

                attempt++
                if (attempt >= 3) {
                    val notDownloaded = artifacts.filterNot { it.isArchivePresentIn(archivesRoot) }
                    if (notDownloaded.isNotEmpty()) {
                        logger.warn { "Failed to download embedding search artifacts after 3 attempts, " +
                                "missing ${notDownloaded.joinToString { it.archiveName }}" }
                    }
                    break
                }
            }
        }
    }

    private suspend fun downloadFile(url: String, destination: Path) {
        destination.parent?.createDirectories()
        httpClient.prepareGet(url).execute { response ->
            if (!response.status.isSuccess()) {
                // The thrown IllegalStateException is caught by the per-archive handler in
                // downloadArchives.
                error("Failed to download $url: ${response.status}")
            }

            val channel: ByteReadChannel = response.body()
            var totalBytes = 0L

            // Download file
            withContext(Dispatchers.IO) {
                // FileOutputStream overwrites any existing file at the destination.
                FileOutputStream(destination.toFile()).buffered().use { fileStream ->
                    val buffer = ByteArray(8192)
                    // Reads until the channel closes; only positive byte counts are written.
                    while (!channel.isClosedForRead) {
                        val bytesRead = channel.readAvailable(buffer)
                        if (bytesRead > 0) {
                            fileStream.write(buffer, 0, bytesRead)
                            totalBytes += bytesRead
                        }
                    }
                }

                logger.info { "Saved $url to $destination" }
            }
        }
    }

    /**
     * Presence is judged by file name alone, not by size or content.
     */
    private fun DownloadableArtifact.isArchivePresentIn(directory: Path) = directory.resolve(archiveName).exists()
}
