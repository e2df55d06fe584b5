/*
 * Describes the LSP routes as classes that take a language id, so every language API builds its
 * own instances and gets its own copy of each route. Each class fixes the POST method, the path,
 * and the serializable request and response types; the requests name a file and a DocumentProvider
 * position or range. Routes whose response is Unit return nothing, so their effect shows in the
 * files or in the server state. SignatureInfo and CodeActionDescription are the summaries that the
 * query routes return.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.UnitTypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

/**
 * The routes that each language server answers, under `/lsp/<languageId>/`. Paths are relative to the working
 * directory; lines and columns are zero-based.
 */
object LspEndpoints {
    /** Starts the language server on the working directory. */
    class Init(languageId: String) : UnitTypedApi<Unit> {
        /**
         * The TypeInfo values pair the reified Kotlin type with its class; every class here builds
         * them the same way.
         */
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        /**
         * The language id is placed into the path as is: "rust" gives /lsp/rust/init and "cpp"
         * gives /lsp/cpp/init.
         */
        override val path: String = "/lsp/$languageId/init"
    }

    /**
     * Like Init, it sends no request body and answers with Unit.
     */
    class Shutdown(languageId: String) : UnitTypedApi<Unit> {
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/shutdown"
    }

    /**
     * The response holds a list of locations, so a symbol with several definitions, or none, fits
     * the same shape.
     */
    class GoToDefinition(languageId: String) : TypedApi<GoToDefinition.Request, GoToDefinition.Response> {
        @Serializable
        data class Request(val filePath: String, val position: DocumentProvider.Position)

        @Serializable
        data class Response(val locations: List<Location>)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/go-to-definition"
    }

    /**
     * Asks for the signatures at a call position; each SignatureInfo flattens its parameters to
     * strings.
     */
    class SignatureHelp(languageId: String) : TypedApi<SignatureHelp.Request, SignatureHelp.Response> {
        @Serializable
        data class Request(val filePath: String, val position: DocumentProvider.Position)

        @Serializable
        data class Response(val signatures: List<SignatureInfo>)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/signature-help"
    }

    /** Renames the symbol at the position and writes the edits into the files. */
    class RenameSymbol(languageId: String) : TypedApi<RenameSymbol.Request, Unit> {
        @Serializable
        data class Request(val filePath: String, val position: DocumentProvider.Position, val newName: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/rename-symbol"
    }

    /**
     * Unlike the position routes, this one takes a DocumentProvider range, the span the actions
     * should apply to.
     */
    class CodeActions(languageId: String) : TypedApi<CodeActions.Request, CodeActions.Response> {
        @Serializable
        data class Request(val filePath: String, val range: DocumentProvider.DocumentRange)

        /**
         * Each action is reduced to its title, kind and command as plain strings.
         */
        @Serializable
        data class Response(val codeActions: List<CodeActionDescription>)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/code-actions"
    }

    /** Extracts the code of the range into a variable named [Request.newName]. */
    class ExtractVariable(languageId: String) : TypedApi<ExtractVariable.Request, Unit> {
        /**
         * Takes the same fields as ExtractFunction's request: a file, the range to extract and the
         * name to give the new variable.
         */
        @Serializable
        data class Request(val filePath: String, val range: DocumentProvider.DocumentRange, val newName: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/extract-variable"
    }

    /** Extracts the code of the range into a function named [Request.newName]. */
    class ExtractFunction(languageId: String) : TypedApi<ExtractFunction.Request, Unit> {
        /**
         * The range names the code to move into the new function; both extract routes answer with
         * Unit.
         */
        @Serializable
        data class Request(val filePath: String, val range: DocumentProvider.DocumentRange, val newName: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/extract-function"
    }
}

/** A signature that the language server offers at a call: its label, documentation, parameters and return type. */
@Serializable
data class SignatureInfo(
    val label: String,
    val documentation: String,
    val parameters: List<String>,
    val returnType: String,
)

/** A code action that the language server offers for a range. */
@Serializable
data class CodeActionDescription(val title: String, val kind: String, val command: String)
