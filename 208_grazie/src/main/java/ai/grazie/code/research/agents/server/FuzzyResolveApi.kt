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
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

import io.ktor.server.application.Application
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing

import java.io.File

import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object FuzzyResolveApi {
    fun setup(application: Application): Routing = application.routing {
        endpoint(Index).handle { request ->
            // Collect project files within the requested limits, skipping ignored directories
            val ignoredDirs = request.dirsToIgnore.split('|').toSet()
            val files = File(request.projectRoot).walkTopDown()
                .maxDepth(request.maxDepth)
                .onEnter { it.name !in ignoredDirs }
                .filter { it.isFile && it.length() <= request.maxFileSize }
                .take(request.maxFilesProcessed)
                .toList()
            symbolIndex = SymbolIndex.build(files, symbolCollectors, queriedLanguages)
            logger.info { "Indexed ${files.size} files in ${request.projectRoot}" }
            Index.Response(isSuccessful = true)
        }
        endpoint(GetDefinitions).handle { request ->
            val index = symbolIndex ?: return@handle GetDefinitions.Response(emptyList())
            val file = File(request.filePath)
            val definitions = localResolveProviders.asSequence()
                .flatMap { it.resolve(file, request.position, index) }
                .take(request.maxItems)
                .map { GetDefinitions.Definition(it.file.path, it.position) }
                .toList()
            GetDefinitions.Response(definitions)
        }
    }

    object Index : TypedApi<Index.Request, Index.Response> {
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod = HttpMethod.Post
        override val path = "/fuzzy-resolve/index"

        @Serializable
        data class Request(
            val projectRoot: String,
            val dirsToIgnore: String = "build|node_modules|out|testData",
            val maxFileSize: Long = 10L * 1024 * 1024,
            val maxDepth: Int = 30,
            val maxFilesProcessed: Int = 30000,
        )

        @Serializable
        data class Response(val isSuccessful: Boolean)
    }

    object GetDefinitions : TypedApi<GetDefinitions.Request, GetDefinitions.Response> {
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod = HttpMethod.Post
        override val path = "/fuzzy-resolve/get-definitions"

        @Serializable
        data class Request(
            val filePath: String,
            val position: DocumentProvider.Position,
            val maxItems: Int = 100,
        )

        @Serializable
        data class Response(val definitions: List<Definition>)

        @Serializable
        data class Definition(val filePath: String, val position: DocumentProvider.Position)
    }

    private var symbolIndex: SymbolIndex<File>? = null

    private val symbolCollectors: List<SymbolCollector<File>> = listOf(
        KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
        JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
        PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
        JavascriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
        TypescriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
        GoSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
        RustSymbolCollector(JVMLanguageProvider, JVMDocumentProvider),
    )

    private val localResolveProviders: List<LocalResolveProvider<File>> = listOf(
        KotlinLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider),
        JavaLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider),
        PythonLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider),
        JavascriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider),
        TypescriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider),
        GoLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider),
        RustLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider),
    )

    private val queriedLanguages = LanguageSet.of(
        Language.kotlin,
        Language.java,
        Language.python,
        Language.javaScript,
        Language.typeScript,
        Language.go,
        Language.rust,
    )

    private val logger: MPPLogger = LoggerFactory.create(FuzzyResolveApi::class)
}
