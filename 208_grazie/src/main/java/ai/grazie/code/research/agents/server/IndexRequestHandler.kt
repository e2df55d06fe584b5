/*
 * Handles an Index request by resolving the project root, storing a new SymbolIndex in the shared
 * FuzzyResolveApi.symbolIndex and starting its build in the background. The client gets its answer
 * before indexing finishes. The build task reads the shared field only when it runs, so the field
 * must be set before the task is launched.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun Pipeline<FuzzyResolveApi.Index.Request>.handleIndexRequest(request: FuzzyResolveApi.Index.Request) {
    when (val resolvedPath = FileSystemApi.resolveDirectory(request.projectRoot)) {
        is FileSystemApi.ResolvedPath.Success -> {
            val path = resolvedPath.path.toAbsolutePath()
            val projectRoot = path
            // Replaces any index stored by an earlier request, whether or not that index's build
            // has finished.
            FuzzyResolveApi.symbolIndex = SymbolIndex(
                projectRoot,
                FuzzyResolveApi.symbolCollectors,
                JVMFileSystemProvider.Select,
                JVMFileSystemProvider.Read,
                JVMLanguageProvider,
                JVMWorkspaceProvider(
                    setOf(projectRoot),
                    Regex(request.dirsToIgnore),
                ),
                request.maxFileSize,
                request.maxDepth,
                request.maxFilesProcessed,
            )
            // Launched in the application's scope rather than the call's, so the build keeps
            // running after this response is sent.
            call.application.launch(block = buildIndexingTask())
            call.respond(FuzzyResolveApi.Index.Response(true))
        }

        is FileSystemApi.ResolvedPath.Error -> {
            FuzzyResolveApi.logger.error { resolvedPath.message }
            // Sets the status to 400 first, then sends the resolver's message as the body.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(resolvedPath.message)
        }
    }
}

/**
 * Builds the index that the last Index request set; a failure is logged and keeps what was indexed so far.
 */
internal fun buildIndexingTask(): suspend CoroutineScope.() -> Unit = {
    val index = FuzzyResolveApi.symbolIndex
    try {
        index?.build()
        FuzzyResolveApi.logger.info { "Indexed ${index?.size} files under ${index?.root}" }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation ends the task instead of being logged below as
        // an indexing failure.
        throw e
    } catch (e: Exception) {
        FuzzyResolveApi.logger.error({ "Indexing failed" }, e)
    }
}
