/*
 * Answers a get-definitions request: the request path is resolved, the file is read and the
 * request position is turned into an offset, and a fuzzy resolver over the shared symbol index
 * yields definition locations. At most maxItems locations are kept, and each is converted back to
 * a position within its own file. A bad path or an unreadable file gives 400, a missing index
 * gives 503, and any exception after path resolution is logged and answered with 500.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Documents
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

internal suspend fun Pipeline<FuzzyResolveApi.GetDefinitions.Request>.handleGetDefinitions(
    request: FuzzyResolveApi.GetDefinitions.Request
) {
    when (val resolvedPath = FileSystemApi.resolveFile(request.filePath)) {
        is FileSystemApi.ResolvedPath.Success -> try {
            val referencePath = resolvedPath.path.toAbsolutePath()
            val referenceFileContent = Documents.charsByPath(JVMDocumentProvider, referencePath) ?: return call.respond(
                HttpStatusCode.BadRequest, "File can not be read"
            )
            val referenceCaretOffset = Documents.toOffset(request.position, referenceFileContent)

            // The index check comes before the maxItems check, so while the index is null even a
            // request with a non-positive maxItems gets 503.
            val index = FuzzyResolveApi.symbolIndex ?: return call.respond(
                HttpStatusCode.ServiceUnavailable, "Index is not ready"
            )
            val fuzzyResolveProvider = DummyResolveProvider(
                index,
                FuzzyResolveApi.localResolveProviders,
                JVMLanguageProvider,
                JVMDocumentProvider,
                FuzzyResolveApi.queriedLanguages
            )

            // take stops collecting once maxItems results arrive, so the resolve flow is not run
            // to the end; take throws on a maxItems of zero or below, so that is refused first.
            if (request.maxItems <= 0) return call.respond(HttpStatusCode.BadRequest, "Max items must be positive")
            val positions = fuzzyResolveProvider.resolve(referencePath, referenceCaretOffset)
                .take(request.maxItems)
                .toList()
            // Each hit's file is read again by its path, once per hit, even when several hits
            // share one file.
            val definitions = positions.map { position ->
                FuzzyResolveApi.GetDefinitions.Definition(
                    position.path.toString(),
                    // The offset is in the definition's own file.
                    Documents.toPosition(position.offset, Documents.charsByPath(JVMDocumentProvider, position.path) ?: "")
                )
            }
            call.respond(FuzzyResolveApi.GetDefinitions.Response(definitions))
        } catch (e: Exception) {
            // The exception is logged with the lazily built message, and the client gets only the
            // exception's message or "Unknown error".
            FuzzyResolveApi.logger.error({ "GetDefinitions failed" }, e)
            call.respond(
                HttpStatusCode.InternalServerError, e.message ?: "Unknown error"
            )
        }

        is FileSystemApi.ResolvedPath.Error -> {
            FuzzyResolveApi.logger.error({ resolvedPath.message })
            call.respond(HttpStatusCode.BadRequest, resolvedPath.message)
        }
    }
}
