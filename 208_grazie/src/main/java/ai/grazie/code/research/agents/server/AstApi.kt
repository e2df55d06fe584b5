/*
 * Answers questions about the functions and classes declared in one source file by parsing the
 * file into a syntax tree and walking it. Each top-level function reads the file's text and
 * language, then picks a parser and node types for Java, Kotlin, Python, JavaScript or TypeScript.
 * It keeps the descendants of the right type and takes a declaration's name from its first
 * identifier child. The private lookups return the first declaration node with a given name, which
 * the code and call-list functions turn into text or search inside. AstApi describes five POST
 * endpoints with serializable request and response types and registers handlers for them on a Ktor
 * application. No parse result is kept, so each call parses the file anew.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.charsByPath
import ai.grazie.code.insight.psi.getTextAsStr
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

import io.ktor.server.application.Application
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing

import java.nio.file.Path

import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

/**
 * Lists the name of every function declaration in the tree, nested ones included, in the order
 * descendants() yields them. Names are not deduplicated, so a Kotlin file declaring fun f() and
 * fun f(x: Int) yields [f, f]. Declarations with no identifier child are dropped by mapNotNull.
 */
suspend fun getFunctionsNames(file: Path): List<String> {
    val language = JVMLanguageProvider.language(file)
    // When charsByPath gives null, the function returns an empty list before any parsing happens.
    val documentText = JVMDocumentProvider.charsByPath(file) ?: return emptyList()

    // A language outside the five branches falls through to else and gives an empty list rather
    // than an error.
    return when (language) {
        Language.java -> parse2(JavaPsiParser(), documentText)
            .descendants()
            .filter { it.type == JavaElementType.METHOD }
            .mapNotNull { node ->
                val methodNameNode = node.findFirstChild(JavaTokenType.IDENTIFIER)
                methodNameNode?.getTextAsStr()
            }
            .toList()

        Language.kotlin -> parse2(KotlinPsiParser(), documentText)
            .descendants()
            .filter { it.type == KtNodeTypes.FUN }
            .mapNotNull { node ->
                val methodNameNode = node.findFirstChild(KtTokens.IDENTIFIER)
                methodNameNode?.getTextAsStr()
            }
            .toList()

        Language.python -> parse2(PythonPsiParser(), documentText)
            .descendants()
            .filter { it.type == PyElementTypes.FUNCTION_DECLARATION }
            .mapNotNull { node ->
                val methodNameNode = node.findFirstChild(PyTokenTypes.IDENTIFIER)
                methodNameNode?.getTextAsStr()
            }
            .toList()

        // JavaScript and TypeScript share JSElementTypes and JSTokenTypes and differ only in the
        // parser used.
        Language.javaScript -> parse2(JsxPsiParser(), documentText)
            .descendants()
            .filter { it.type == JSElementTypes.FUNCTION_DECLARATION  }
            .mapNotNull { node ->
                val methodNameNode = node.findFirstChild(JSTokenTypes.IDENTIFIER)
                methodNameNode?.getTextAsStr()
            }
            .toList()

        Language.typeScript -> parse2(TxPsiParser(), documentText).descendants()
            .filter { it.type == JSElementTypes.FUNCTION_DECLARATION  }
            .mapNotNull { node ->
                val methodNameNode = node.findFirstChild(JSTokenTypes.IDENTIFIER)
                methodNameNode?.getTextAsStr()
            }
            .toList()

        else -> emptyList()
    }
}

/**
 * Uses the same walk as getFunctionsNames, but for class declarations. distinct() keeps only the
 * first occurrence of each name, so two classes named A in different scopes give a single entry.
 */
suspend fun getClassesNames(file: Path): List<String> {
    val language = JVMLanguageProvider.language(file)
    val documentText = JVMDocumentProvider.charsByPath(file) ?: return emptyList()

    return when (language) {
        Language.java -> parse2(JavaPsiParser(), documentText)
            .descendants()
            .filter { it.type == JavaElementType.CLASS }
            .mapNotNull { node ->
                val classNameNode = node.findFirstChild(JavaTokenType.IDENTIFIER)
                classNameNode?.getTextAsStr()
            }
            .distinct()
            .toList()

        // Kotlin object declarations are counted as classes here, so an object Foo is listed next
        // to class Bar.
        Language.kotlin -> parse2(KotlinPsiParser(), documentText)
            .descendants()
            .filter { it.type in listOf(KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION) }
            .mapNotNull { node ->
                val classNameNode = node.findFirstChild(KtTokens.IDENTIFIER)
                classNameNode?.getTextAsStr()
            }
            .distinct()
            .toList()

        Language.python -> parse2(PythonPsiParser(), documentText)
            .descendants()
            .filter { it.type == PyElementTypes.CLASS_DECLARATION }
            .mapNotNull { node ->
                val classNameNode = node.findFirstChild(PyTokenTypes.IDENTIFIER)
                classNameNode?.getTextAsStr()
            }
            .distinct()
            .toList()

        Language.javaScript -> parse2(JsxPsiParser(), documentText)
            .descendants()
            .filter { it.type == JSElementTypes.CLASS }
            .mapNotNull { node ->
                val classNameNode = node.findFirstChild(JSTokenTypes.IDENTIFIER)
                classNameNode?.getTextAsStr()
            }
            .distinct()
            .toList()

        Language.typeScript -> parse2(TxPsiParser(), documentText)
            .descendants()
            .filter { it.type == JSElementTypes.CLASS }
            .mapNotNull { node ->
                val classNameNode = node.findFirstChild(JSTokenTypes.IDENTIFIER)
                classNameNode?.getTextAsStr()
            }
            .distinct()
            .toList()

        else -> emptyList()
    }
}

/**
 * Parses the text and returns the first function declaration whose first identifier child has text
 * exactly equal to functionName. It returns null when nothing matches or the language is null or
 * unsupported. With overloads or same-named nested functions, only the first in walk order is
 * found, so getFunctionCode and getFunctionsUsedByFunction see just that one.
 */
private fun getFunctionNode(
    documentText: CharSequence,
    language: Language?,
    functionName: String,
): SyntaxNode? {
    return when (language) {
        Language.java -> parse2(JavaPsiParser(), documentText)
            .descendants()
            .filter { it.type == JavaElementType.METHOD }
            .find { node ->
                node.findFirstChild(JavaTokenType.IDENTIFIER)?.text == functionName
            }

        Language.kotlin -> parse2(KotlinPsiParser(), documentText)
            .descendants()
            .filter { it.type == KtNodeTypes.FUN }
            .find { node ->
                node.findFirstChild(KtTokens.IDENTIFIER)?.text == functionName
            }

        Language.python -> parse2(PythonPsiParser(), documentText)
            .descendants()
            .filter { it.type == PyElementTypes.FUNCTION_DECLARATION }
            .find { node ->
                node.findFirstChild(PyTokenTypes.IDENTIFIER)?.text == functionName
            }

        Language.javaScript -> parse2(JsxPsiParser(), documentText)
            .descendants()
            .filter { it.type == JSElementTypes.FUNCTION_DECLARATION }
            .find { node ->
                node.findFirstChild(JSTokenTypes.IDENTIFIER)?.text == functionName
            }

        Language.typeScript -> parse2(TxPsiParser(), documentText)
            .descendants()
            .filter { it.type == JSElementTypes.FUNCTION_DECLARATION }
            .find { node ->
                node.findFirstChild(JSTokenTypes.IDENTIFIER)?.text == functionName
            }

        else -> null
    }
}

/**
 * Class counterpart of getFunctionNode, using the same node types as getClassesNames, so a Kotlin
 * object is found by name just like a class.
 */
private fun getClassNode(documentText: CharSequence, language: Language?, className: String): SyntaxNode? {
    return when (language) {
        Language.java -> parse2(JavaPsiParser(), documentText)
            .descendants()
            .filter { it.type == JavaElementType.CLASS }
            .find { node ->
                node.findFirstChild(JavaTokenType.IDENTIFIER)?.text == className
            }
        Language.kotlin -> parse2(KotlinPsiParser(), documentText)
            .descendants()
            .filter { it.type in listOf(KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION) }
            .find { node ->
                node.findFirstChild(KtTokens.IDENTIFIER)?.text == className
            }
        Language.python -> parse2(PythonPsiParser(), documentText)
            .descendants()
            .filter { it.type == PyElementTypes.CLASS_DECLARATION }
            .find { node ->
                node.findFirstChild(PyTokenTypes.IDENTIFIER)?.text == className
            }
        Language.javaScript -> parse2(JsxPsiParser(), documentText)
            .descendants()
            .filter { it.type == JSElementTypes.CLASS }
            .find { node ->
                node.findFirstChild(JSTokenTypes.IDENTIFIER)?.text == className
            }
        Language.typeScript -> parse2(TxPsiParser(), documentText)
            .descendants()
            .filter { it.type == JSElementTypes.CLASS }
            .find { node ->
                node.findFirstChild(JSTokenTypes.IDENTIFIER)?.text == className
            }
        else -> null
    }
}

/**
 * Returns the source text of the first function named functionName. It returns null when the file
 * can't be read, the language is unsupported or no function matches. GetFileFunctionCode.Response
 * holds a non-null String, so that null case has to be handled before a response is built.
 */
suspend fun getFunctionCode(file: Path, functionName: String): String? {
    val documentText = JVMDocumentProvider.charsByPath(file) ?: return null
    val language = JVMLanguageProvider.language(file)

    val functionNode = getFunctionNode(documentText, language, functionName) ?: return null

    return functionNode.getTextAsStr()
}

/**
 * Returns the text of the first class or Kotlin object named className. It returns null for the
 * same three cases as getFunctionCode.
 */
suspend fun getClassCode(file: Path, className: String): String? {
    val documentText = JVMDocumentProvider.charsByPath(file) ?: return null
    val language = JVMLanguageProvider.language(file)

    val classNode = getClassNode(documentText, language, className) ?: return null

    return classNode.getTextAsStr()
}

/**
 * Lists the distinct names of calls made anywhere inside the first function named functionName.
 * Because descendants() covers the whole subtree, calls in nested functions and lambdas are
 * included. The file is parsed once, inside getFunctionNode, and only that subtree is walked here.
 */
suspend fun getFunctionsUsedByFunction(file: Path, functionName: String): List<String> {
    val documentText = JVMDocumentProvider.charsByPath(file) ?: return emptyList()
    val language = JVMLanguageProvider.language(file)

    val functionNode = getFunctionNode(documentText, language, functionName) ?: return emptyList()

    // Only Java, Kotlin and Python are handled. For JavaScript and TypeScript, getFunctionNode can
    // still find a node, but this when falls through to an empty list.
    return when (language) {
        // The name is the identifier child of the call's reference expression, and calls whose
        // callee has no such child are skipped. For example, a Java body foo(); foo(); bar();
        // yields [foo, bar].
        Language.java -> functionNode
            .descendants()
            .filter { it.type == JavaElementType.METHOD_CALL_EXPRESSION }
            .mapNotNull { node ->
                node.findFirstChild(JavaElementType.REFERENCE_EXPRESSION)
                    ?.findFirstChild(JavaTokenType.IDENTIFIER)
            }
            .map { it.getTextAsStr() }
            .distinct()
            .toList()

        Language.kotlin -> functionNode
            .descendants()
            .filter { it.type == KtNodeTypes.CALL_EXPRESSION }
            .mapNotNull { node ->
                node.findFirstChild(KtNodeTypes.REFERENCE_EXPRESSION)
                    ?.findFirstChild(KtTokens.IDENTIFIER)
            }
            .map { it.getTextAsStr() }
            .distinct()
            .toList()

        Language.python -> functionNode
            .descendants()
            .filter { it.type == PyElementTypes.CALL_EXPRESSION }
            .mapNotNull { node ->
                node.findFirstChild(PyElementTypes.REFERENCE_EXPRESSION)
                    ?.findFirstChild(PyTokenTypes.IDENTIFIER)
            }
            .map { it.getTextAsStr() }
            .distinct()
            .toList()

        else -> emptyList()
    }
}

/**
 * Names and code of the declarations of a file, from its syntax tree.
 */
object AstApi {
    /**
     * Describes the endpoint that lists a file's function names. Its request and response are
     * kotlinx-serialization classes, so they can be decoded from and encoded into the HTTP body.
     */
    object GetFileFunctionsNames : TypedApi<GetFileFunctionsNames.Request, GetFileFunctionsNames.Response> {
        @Serializable
        data class Request(val filePath: String)

        @Serializable
        data class Response(val functionsNames: List<String>)

        /**
         * TypeInfo pairs the full KType from typeOf, type arguments included, with the plain
         * KClass of the same type.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        /**
         * Every endpoint here uses POST, even though all five only read, so the file path and
         * names travel in the request body.
         */
        override val httpMethod: HttpMethod = HttpMethod.Post
        /**
         * Each of the five paths sits under /ast/ and is distinct, which lets setup register them
         * side by side in one routing block.
         */
        override val path: String = "/ast/get-file-functions-names"
    }

    /**
     * Describes the endpoint that lists a file's class names, with the same request shape as
     * GetFileFunctionsNames.
     */
    object GetFileClassesNames : TypedApi<GetFileClassesNames.Request, GetFileClassesNames.Response> {
        @Serializable
        data class Request(val filePath: String)

        @Serializable
        data class Response(val classesNames: List<String>)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/ast/get-file-classes-names"
    }

    /**
     * Describes the endpoint that returns one function's code; the request adds the name to look
     * up next to the file path.
     */
    object GetFileFunctionCode : TypedApi<GetFileFunctionCode.Request, GetFileFunctionCode.Response> {
        @Serializable
        data class Request(val filePath: String, val functionName: String)

        @Serializable
        data class Response(val functionCode: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/ast/get-file-function-code"
    }

    /**
     * Describes the endpoint that returns one class's code, looked up by exact name in the given
     * file.
     */
    object GetFileClassCode : TypedApi<GetFileClassCode.Request, GetFileClassCode.Response> {
        @Serializable
        data class Request(val filePath: String, val className: String)

        @Serializable
        data class Response(val classCode: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/ast/get-file-class-code"
    }

    /**
     * Describes the endpoint that lists the calls made inside one function of a file.
     */
    object GetFunctionsUsedByFunction : TypedApi<GetFunctionsUsedByFunction.Request, GetFunctionsUsedByFunction.Response> {
        @Serializable
        data class Request(val filePath: String, val functionName: String)

        @Serializable
        data class Response(val functions: List<String>)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/ast/get-functions-used-by-function"
    }

    /**
     * Registers all five endpoints in one routing block and returns the resulting Routing. The
     * first three use lambdas that pass the route receiver and the decoded request to handler
     * functions. The last two use handler objects, constructed once each time setup runs.
     */
    fun setup(application: Application): Routing = application.routing {
        endpoint(GetFileFunctionsNames).handle { handleGetFileFunctionsNames(this, it) }
        endpoint(GetFileClassesNames).handle { handleGetFileClassesNames(this, it) }
        endpoint(GetFileFunctionCode).handle { handleGetFileFunctionCode(this, it) }
        endpoint(GetFileClassCode).handle(GetFileClassCodeHandler())
        endpoint(GetFunctionsUsedByFunction).handle(GetFunctionsUsedByFunctionHandler())
    }

    /**
     * Logger created for the AstApi class; it is internal, so other code in the module can log
     * under it.
     */
    internal val logger: MPPLogger = LoggerFactory.create(AstApi::class)
}
