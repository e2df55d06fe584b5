/*
 * Exposes a fuzzy definition lookup over HTTP. setup installs two POST routes on a Ktor
 * application: one takes a project root with limits for indexing, and the other takes a file
 * position and returns definition locations. Both routes pass their typed requests to handler
 * functions. This object also holds the state those handlers can reach: the volatile symbolIndex,
 * plus per-language symbol collectors and local resolve providers for seven languages. The Go and
 * Rust entries also share one cached syntax node provider.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.code.features.go.resolve.GoLocalResolveProvider
import ai.grazie.code.features.go.resolve.GoSymbolCollector
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.javascript.resolve.JavascriptLocalResolveProvider
import ai.grazie.code.features.javascript.resolve.JavascriptSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.features.rust.resolve.RustLocalResolveProvider
import ai.grazie.code.features.rust.resolve.RustSymbolCollector
import ai.grazie.code.features.typescript.resolve.TypescriptLocalResolveProvider
import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.LocalResolveProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

import fleet.com.goide.GoPsiParser
import io.ktor.server.application.Application
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing

import java.nio.file.Path
import org.rust.lang.RustPsiParser

import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

/**
 * A singleton, so the API descriptions, the index field, the collectors and the resolvers exist
 * once per JVM rather than once per request.
 */
object FuzzyResolveApi {
    /**
     * Registers both routes inside one routing block and returns the resulting Routing; each
     * endpoint takes its HTTP method and path from the TypedApi object passed to it.
     */
    fun setup(application: Application): Routing = application.routing {
        endpoint(Index).handle { handleIndexRequest(it) }
        endpoint(GetDefinitions).handle { handleGetDefinitions(it) }
    }

    object Index : TypedApi<Index.Request, Index.Response> {
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod = HttpMethod.Post
        override val path = "/fuzzy-resolve/index"

        /**
         * Only projectRoot has no default. dirsToIgnore packs pipe-separated directory names into
         * one string, and maxFileSize defaults to 10 × 1024 × 1024 = 10,485,760 bytes. maxDepth
         * defaults to 30 and maxFilesProcessed to 30,000.
         */
        @Serializable
        data class Request(
            val projectRoot: String,
            val dirsToIgnore: String = "build|node_modules|out|testData",
            val maxFileSize: Long = 10L * 1024 * 1024,
            val maxDepth: Int = 30,
            val maxFilesProcessed: Int = 30000,
        )

        /**
         * The reply carries only a success flag, with no index data in it.
         */
        @Serializable
        data class Response(val isSuccessful: Boolean)
    }

    /**
     * Describes the lookup call, posted to its own path under the same /fuzzy-resolve prefix that
     * Index uses.
     */
    object GetDefinitions : TypedApi<GetDefinitions.Request, GetDefinitions.Response> {
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod = HttpMethod.Post
        override val path = "/fuzzy-resolve/get-definitions"

        /**
         * maxItems defaults to 100, and position uses the shared DocumentProvider.Position type,
         * the same one each returned Definition carries.
         */
        @Serializable
        data class Request(
            val filePath: String,
            val position: DocumentProvider.Position,
            val maxItems: Int = 100,
        )

        @Serializable
        data class Response(val definitions: List<Definition>)

        /**
         * Each result is a file path string plus a position, in the same shape as the request's
         * filePath and position fields.
         */
        @Serializable
        data class Definition(val filePath: String, val position: DocumentProvider.Position)
    }

    /** The index of the last indexed project; it is built in the background after the Index request. */
    @Volatile
    internal var symbolIndex: SymbolIndex<Path>? = null

    /** Parses the Go and Rust files, whose collectors and resolvers take their trees from a provider. */
    private val syntaxNodeProvider = CachedSyntaxNodeProvider(
        JVMLanguageProvider,
        JVMDocumentProvider,
        mapOf(Language.go to { GoPsiParser().asParser() }, Language.rust to { RustPsiParser().asParser() }),
    )

    /**
     * Go and Rust take syntaxNodeProvider, whose map gives each of them a parser factory lambda
     * rather than a parser instance. That provider has to stay declared above this list, because
     * object properties initialize in declaration order.
     */
    internal val symbolCollectors: List<SymbolCollector<Path>> = listOf(
        KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
        JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
        PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
        JavascriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
        TypescriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
        GoSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        RustSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
    )

    /**
     * Matches the collectors one for one in language, order and constructor arguments, with Go and
     * Rust again taking the shared syntax node provider.
     */
    internal val localResolveProviders: List<LocalResolveProvider<Path>> = listOf(
        KotlinLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider),
        JavaLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider),
        PythonLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider),
        JavascriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider),
        TypescriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider),
        GoLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        RustLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
    )

    /**
     * Names, as one LanguageSet, the same seven languages that both lists above cover.
     */
    internal val queriedLanguages = LanguageSet.of(
        Language.kotlin,
        Language.java,
        Language.python,
        Language.javaScript,
        Language.typeScript,
        Language.go,
        Language.rust,
    )

    /**
     * Logger named after FuzzyResolveApi, reachable from any code in the module since it is
     * internal.
     */
    internal val logger: MPPLogger = LoggerFactory.create(FuzzyResolveApi::class)
}
