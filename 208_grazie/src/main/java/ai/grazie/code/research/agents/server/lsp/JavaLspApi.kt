/*
 * Exposes Java language-server operations as HTTP pipeline handlers for init, shutdown and
 * signature help. Init resolves the working directory, builds a launch command that uses it as the
 * server's data workspace, replaces the shared client and initializes it. The other handlers use
 * that client, which until init runs is built from an empty command. Shutdown stops the client and
 * removes workspace directories the server leaves behind. Path resolution failures answer 400 with
 * the resolver's message.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.FileSystemApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.RenameCapabilities
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

object JavaLspApi : LspApi {

    override val logger: MPPLogger = LoggerFactory.create(JavaLspApi::class)
    private const val LANGUAGE_ID = "java"
    override val languageId: String
        get() = LANGUAGE_ID
    /**
     * Despite the name, this is the user's home directory, used as the root of the jdtls install
     * paths in setCommand.
     */
    private val javaHome = System.getProperty("user.home")

    private var command: List<String> = emptyList()
    /**
     * Placeholder client built from the still-empty command; init replaces it.
     */
    override var client: LspClient = LspClient(command, LANGUAGE_ID)

    override suspend fun Pipeline<Unit>.initFunctionHandler() {
        when (val workingDir =
            FileSystemApi.resolveWorkingDir()) {
            is FileSystemApi.ResolvedPath.Success -> {
                // Must run before the client is built below, because LspClient receives the
                // command list as it stands at construction.
                setCommand(workingDir.path.toString())

                val capabilities = RenameCapabilities()
                val initOptions = InitializeParams().apply {
                    // The workspace folder sent to the server is the same directory passed as
                    // -data in the launch command.
                    initializationOptions = mapOf(
                        "workspaceFolders" to listOf(workingDir.path.toString())
                    )
                }

                client = LspClient(command, languageId)
                client.init(workingDir.path, capabilities, initOptions)
                call.respond(HttpStatusCode.OK)
            }

            is FileSystemApi.ResolvedPath.Error -> {
                logger.error({ workingDir.message })
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(workingDir.message)
            }
        }
    }

    override suspend fun Pipeline<Unit>.shutdownFunctionHandler() {
        client.shutdown()

        // Workspace data left behind by the language server
        val dirsToDelete = listOf(
            ".metadata",
            "jdt.ls-java-project",
        )

        // Each name is resolved through FileSystemApi; names that fail to resolve are skipped
        // silently so shutdown still completes.
        dirsToDelete.forEach { dirName ->
            val dir = FileSystemApi.resolvePath(dirName)

            when (dir) {
                is FileSystemApi.ResolvedPath.Success -> {
                    dir.path?.toAbsolutePath()?.let {
                        deleteDirectoryIfExists(it)
                    }
                }
                is FileSystemApi.ResolvedPath.Error -> {}
            }
        }
        // Answers OK whether or not the deletions succeeded.
        call.respond(HttpStatusCode.OK)
    }

    override suspend fun Pipeline<LspEndpoints.SignatureHelp.Request>.signatureHelpFunctionHandler(request: LspEndpoints.SignatureHelp.Request) {
        val path = FileSystemApi.resolvePath(request.filePath)
        when (path) {
            is FileSystemApi.ResolvedPath.Success -> {
                try {
                    val file = path.path.toAbsolutePath().toFile()

                    // The signature is obtained through a completion request at the converted LSP
                    // position in the absolute file.
                    val signatureHelp = client.getSignatureHelpViaCompletion(
                        file = file,
                        position = request.position.toLspPosition()
                    )

                    call.respond(LspEndpoints.SignatureHelp.Response(signatureHelp))
                } catch (e: IOException) {
                    logger.error({ "SignatureHelp failed" }, e)
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond(e.message ?: "Unknown error")
                }
            }
            is FileSystemApi.ResolvedPath.Error -> {
                logger.error({ path.message })
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(path.message)
            }
        }
    }

    private fun setCommand(projectPath: String) {
            // Starts the Eclipse JDT language server with a 1 to 2 GB heap and full protocol
            // logging.
            command = listOf(
                "java",
                "-Declipse.application=org.eclipse.jdt.ls.core.id1",
                "-Dosgi.bundles.defaultStartLevel=4",
                "-Declipse.product=org.eclipse.jdt.ls.core.product",
                "-Dlog.protocol=true",
                "-Dlog.level=ALL",
                "-Xms1g",
                "-Xmx2g",
                // the language server is expected under the user's home directory
                "-jar", "$javaHome/jdtls/plugins/org.eclipse.equinox.launcher_1.6.900.v20240613-2009.jar",
                "-configuration", "$javaHome/jdtls/config_mac",
                "-data", projectPath
            )
        }

    /**
     * Deletes bottom-up: files are removed as they are visited and each directory after its
     * contents, so it is empty when deleted. An error on any entry ends the walk, possibly leaving
     * part of the tree, and is only logged. A missing path is also only logged.
     */
    private fun deleteDirectoryIfExists(path: Path) {
        if (Files.exists(path)) {
            try {
                Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        Files.delete(file)
                        return FileVisitResult.CONTINUE
                    }

                    override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                        Files.delete(dir)
                        return FileVisitResult.CONTINUE
                    }
                })
            } catch (e: Exception) {
                logger.error({ "Failed to delete directory: $path" })
                e.printStackTrace()
            }
        } else {
            logger.error({ "Directory does not exist: $path" })
        }
    }
}
