/*
 * Serves a text-search endpoint: it resolves a client path, searches the files under it for a
 * plain or regex query, and returns each match as a relativized file path with a line-based range.
 * The setup routine installs the handler on the application's routing. The Search object supplies
 * the request and response types, HTTP method and path that the endpoint call binds to. Bad input
 * is answered with a 400 status and a text message before any search starts.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMTextSearchProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing
import kotlin.reflect.typeOf
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.Serializable

object TextSearchApi {
    fun setup(application: Application): Routing = application.routing {
        endpoint(Search).handle { request ->
            when (val resolvedPath = FileSystemApi.resolvePath(request.filePath)) {
                is FileSystemApi.ResolvedPath.Success -> {
                    // The absolute form serves both as the single workspace root and as the place
                    // the search starts.
                    val searchPath = resolvedPath.path.toAbsolutePath()
                    // These checks run only after the path resolves, so a bad path reports its own
                    // error even when the query is also blank; whitespace-only queries such as "
                    // " are rejected too.
                    if (request.query.isBlank()) {
                        logger.error { "Search query is empty" }
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond("Search query cannot be empty")
                        return@handle
                    }
                    // Flow.take throws on a negative count, and zero would only yield an empty
                    // list, so both are turned away here.
                    if (request.maxItems <= 0) {
                        logger.error { "Search max items must be positive" }
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond("Search max items must be positive")
                        return@handle
                    }

                    // A blank dirsToIgnore becomes null, meaning no ignore pattern; any other
                    // string is compiled with toRegex, so invalid syntax throws here instead of
                    // giving a 400.
                    val workspaceProvider = JVMWorkspaceProvider(
                        setOf(searchPath),
                        request.dirsToIgnore.ifBlank { null }?.toRegex()
                    )

                    // Both branches pass the same readers, workspace and traversalLimit; only the
                    // form of the query differs, and a regex query is compiled with toRegex.
                    val textMatches = if (request.isRegex) {
                        JVMTextSearchProvider.Regex(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider, request.traversalLimit)
                            .searchIn(searchPath, request.query.toRegex(), request.isRecursive)
                    } else {
                        JVMTextSearchProvider.Plain(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider, request.traversalLimit)
                            .searchIn(searchPath, request.query, request.isRecursive)
                    }

                    // Matches whose path cannot be made relative are logged and skipped
                    val results = textMatches.mapNotNull { (path, lineNumber, start, end) ->
                        when (val relativePath = FileSystemApi.relativize(path.toAbsolutePath().toString())) {
                            is FileSystemApi.ResolvedPath.Success -> Search.SearchResult(
                                filePath = relativePath.path.toString(),
                                range = DocumentProvider.DocumentRange(
                                    DocumentProvider.Position(lineNumber, start),
                                    DocumentProvider.Position(lineNumber, end),
                                ),
                            )
                            is FileSystemApi.ResolvedPath.Error -> {
                                // Because take comes after mapNotNull, skipped matches do not use
                                // up maxItems: with maxItems 3 and one bad path among the first
                                // four matches, three good results are still returned.
                                logger.error { relativePath.message }
                                null
                            }
                        }
                    }.take(request.maxItems)
                        .toList()

                    // Each range starts and ends on the match's own line, spanning columns start
                    // to end.
                    call.respond(Search.Response(results))
                }
                is FileSystemApi.ResolvedPath.Error -> {
                    // An unresolvable path gets a 400 with the resolver's message as the body.
                    logger.error { resolvedPath.message }
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(resolvedPath.message)
                }
            }
        }
    }

    /**
     * Declared after setup but used only inside handler code, which runs after the object has been
     * initialized.
     */
    private val logger = LoggerFactory.create(TextSearchApi::class)

    /**
     * Describes the wire contract that endpoint(Search) binds: a POST to "/text-search/search"
     * with these serializable request and response types.
     */
    object Search : TypedApi<Search.Request, Search.Response> {
        @Serializable
        data class Request(
            val filePath: String,
            val query: String,
            val isRecursive: Boolean,
            val isRegex: Boolean,
            val dirsToIgnore: String,
            val traversalLimit: Int,
            val maxItems: Int,
        )

        @Serializable
        data class Response(
            val results: List<SearchResult>
        )

        @Serializable
        data class SearchResult(
            val filePath: String,
            val range: DocumentProvider.DocumentRange
        )

        // Both the full KType and the KClass are kept for each side of the contract.
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/text-search/search"
    }
}
