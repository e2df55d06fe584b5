/*
 * Builds a name-based resolution dataset for an LLM by pairing each recorded call with its
 * candidate definitions and the surrounding source text. run builds one resolve provider over the
 * parsed project files and reads the optional IDE usages before any call is handled, and both are
 * shared by every call. Each usage read from functionCallsFile then goes to resolveCallsFlow,
 * which is handed the collector of a cold flow that writeDataPoints serializes to
 * fuzzyDefinitionsFile. The extension functions at the end supply the import text of a file.
 */
package ai.grazie.code.ml.fuzzy.resolve.dataset.llm

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr
import ai.grazie.code.ml.fuzzy.resolve.dataset.buildDummyResolveProvider
import ai.grazie.code.ml.fuzzy.resolve.dataset.readIJUsages
import ai.grazie.code.ml.fuzzy.resolve.dataset.readUsages
import ai.grazie.code.ml.fuzzy.resolve.dataset.writeDataPoints

import com.intellij.java.syntax.element.JavaSyntaxElementType

import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.org.jetbrains.kotlin.kmp.parser.KtNodeTypes

import java.nio.file.Path

import kotlinx.coroutines.flow.flow

/**
 * Builds the dataset for an LLM resolver: resolves each call of [functionCallsFile] by name and writes one
 * [LLMFuzzyResolveDataPoint] a line to [fuzzyDefinitionsFile], with the source lines around the call
 * ([usageSnippetSize] before and after), around each candidate definition ([definitionSnippetSize]) and
 * around its first return ([returnSnippetSize]).
 */
class LLMDummyResolver(
    val fileToAstCache: Map<Path, SyntaxNode>,
    private val projectRoot: Path,
    private val projectName: String,
    private val languages: List<Language>,
    private val functionCallsFile: Path,
    private val fuzzyDefinitionsFile: Path,
    private val ijDefinitionsFile: Path?,
    val minDefinitions: Int,
    val maxDefinitions: Int,
    val labeledOnly: Boolean,
    val useDefaultValues: Boolean,
    val usageSnippetSize: Int,
    val definitionSnippetSize: Int,
    val returnSnippetSize: Int,
    private val maxFileDepth: Int = Int.MAX_VALUE,
    private val maxFilesProcessed: Int = Int.MAX_VALUE,
) {
    suspend fun run() {
        val dummyResolveProvider = buildDummyResolveProvider(projectRoot, languages, fileToAstCache, maxFileDepth, maxFilesProcessed)
        val ijUsages = readIJUsages(ijDefinitionsFile)
        // The flow body runs only when the flow is collected, so calls are resolved while the
        // output is written rather than gathered in memory first.
        writeDataPoints(fuzzyDefinitionsFile, LLMFuzzyResolveDataPoint.serializer(), flow {
            for (usageInfo in readUsages(functionCallsFile)) {
                // Passing the collector lets resolveCallsFlow emit zero or more data points for
                // this usage straight into the flow.
                resolveCallsFlow(projectRoot, usageInfo, dummyResolveProvider, ijUsages, this)
            }
        })
    }
}

/** The lines from [size] before [line] to [size] after it, as far as the file goes. */
internal fun List<String>.extractSurroundingLines(line: Int, size: Int): List<String> =
    subList((line - size).coerceIn(0, this.size), (line + size + 1).coerceIn(0, this.size))

/**
 * Returns the text of each import node among the direct children of this node, in source order,
 * and an empty list for any other language.
 */
internal fun SyntaxNode.collectImports(language: Language): List<String> = when {
    // Java and Kotlin wrap their imports in a list node, so the statements are taken one level
    // down from that node.
    language == Language.java ->
        children().filter { it.type == JavaSyntaxElementType.IMPORT_LIST }
            .flatMap { it.children().filter {
                    subChild -> subChild.type == JavaSyntaxElementType.IMPORT_STATEMENT
            }
        }

    language == Language.kotlin ->
        children().filter { it.type == KtNodeTypes.IMPORT_LIST }
            .flatMap { it.children().filter {
                    subChild -> subChild.type == KtNodeTypes.IMPORT_DIRECTIVE
            }
        }

    // Python, JavaScript and TypeScript imports are matched as direct children, with no wrapping
    // list node.
    language == Language.python ->
        children().filter { it.type == PyElementTypes.IMPORT_STATEMENT || it.type == PyElementTypes.FROM_IMPORT_STATEMENT }

    language == Language.javaScript || language == Language.typeScript ->
        children().filter { it.type == JSElementTypes.IMPORT_DECLARATION }

    else -> emptySequence()
}.map{ it.getTextAsStr() }.toList()
