/*
 * Turns one call-site usage into a dataset record for an LLM-based fuzzy resolver. It asks a dummy
 * resolve provider for candidate definitions and drops the usage when their count is outside the
 * configured bounds, then reads the usage's surrounding lines and its imports from the file's AST.
 * Each candidate is parsed to find its enclosing method, checked against IJ labels when they
 * exist, and given snippets around its declaration and its first return. The finished record goes
 * to the flow collector, and each early return skips the usage without emitting anything.
 */
package ai.grazie.code.ml.fuzzy.resolve.dataset.llm

import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.ml.fuzzy.resolve.dataset.IJDataPoint
import ai.grazie.code.ml.fuzzy.resolve.dataset.getUniqueKey
import ai.grazie.code.ml.fuzzy.resolve.utils.UsageInfo
import ai.grazie.code.ml.fuzzy.resolve.utils.getAst
import ai.grazie.code.ml.fuzzy.resolve.utils.getIdentifierAtOffset
import ai.grazie.code.ml.fuzzy.resolve.utils.getMethodDeclarationNode

import java.nio.file.Path

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

internal suspend fun LLMDummyResolver.resolveCallsFlow(
    projectRoot: Path,
    usageInfo: UsageInfo,
    dummyResolveProvider: DummyResolveProvider<Path, Path>,
    ijUsages: Map<String, IJDataPoint>?,
    flowCollector: FlowCollector<LLMFuzzyResolveDataPoint>,
) {
    // Usage paths are resolved against the parent of projectRoot, the same base that definition
    // paths are relativized against below.
    val usagePath = projectRoot.parent.resolve(usageInfo.filePath)

    val definitions = try {
        // One more than the maximum is taken so that too many definitions can be detected
        dummyResolveProvider.resolve(usagePath, usageInfo.offset)
            .take(maxDefinitions + 1)
            .toList()
            .also {
                // A list of size maxDefinitions + 1 means the provider produced too many; with a
                // maximum of 3, four taken items skip the usage. Because also is inline, this
                // return exits the whole function.
                if (it.size < minDefinitions || it.size > maxDefinitions) {
                    return
                }
            }
    } catch (exception: Exception) {
        println("Exception occurred during resolve in $usagePath")
        println(exception.stackTraceToString())
        // An empty list here does not stop the function at once; the usage is dropped later by the
        // isEmpty check.
        emptyList()
    }

    val ijDefinitions = ijUsages?.get(getUniqueKey(usageInfo))?.definitions
    // In labeled-only mode, usages with no IJ entry are skipped before any file is read or parsed.
    if (labeledOnly && ijDefinitions == null) return

    val usageFileText = JVMDocumentProvider.text(usagePath).toString()
    val usageFileTextLines = usageFileText.lines()
    val usageLanguage = JVMLanguageProvider.language(usagePath) ?: return
    val usageLines = usageFileTextLines.extractSurroundingLines(usageInfo.position.line, usageSnippetSize)
    // A cached AST is used when present; otherwise the text is parsed, and an unparsable usage
    // file drops the usage.
    val usageAst = fileToAstCache[usagePath] ?: getAst(usageFileText, usageLanguage) ?: return
    val imports = usageAst.collectImports(usageLanguage)

    val definitionInfos = definitions.mapNotNull { definition ->
        val text = JVMDocumentProvider.text(definition.path).toString()
        // A candidate with an unknown language, no AST or no enclosing method declaration is
        // dropped alone, while the other candidates are kept.
        val definitionLanguage = JVMLanguageProvider.language(definition.path) ?: return@mapNotNull null
        val ast = fileToAstCache[definition.path] ?: getAst(text, definitionLanguage)
        ?: return@mapNotNull null

        val identifierAtOffset = getIdentifierAtOffset(ast, definitionLanguage, definition.offset)
        val methodDeclarationNode = getMethodDeclarationNode(ast, definitionLanguage, identifierAtOffset)
        ?: return@mapNotNull null

        val definitionFilePath = projectRoot.parent.relativize(definition.path).toString()
        val definitionPosition = Documents.toPosition(definition.offset, text)

        // Null when the usage has no IJ labels.
        val isIJDefinition = ijDefinitions?.any {
            // A candidate matches a label only when file path, line and column all agree; the
            // label's offset field holds the column.
            it.filePath == definitionFilePath &&
                    it.line == definitionPosition.line &&
                    it.offset == definitionPosition.column
        }

        val fileLines = text.lines()
        val definitionLines = fileLines.extractSurroundingLines(
            definitionPosition.line,
            definitionSnippetSize
        )

        val definitionEndLine = Documents.toPosition(methodDeclarationNode.endOffset.toInt(), text).line
        // Only lines from the definition line through the method's end line are scanned, and the
        // first one containing "return " is taken. If there is none, the return snippet is empty.
        val returnLine = fileLines
            .withIndex()
            .firstOrNull { (lineNumber, line) ->
                lineNumber in definitionPosition.line..definitionEndLine
                        && line.contains("return ")
            }
            ?.index

        val returnLines = returnLine?.let {
            fileLines.extractSurroundingLines(it, returnSnippetSize)
        } ?: emptyList()

        LLMDefinitionInfo(
            definitionFilePath,
            definition.offset,
            definitionPosition.line,
            definitionPosition.column,
            definitionLanguage.name,
            isIJDefinition,
            definitionLines.map { it.trim() },
            returnLines.map { it.trim() },
        )
    }

    if (definitionInfos.isEmpty()) return
    // A labeled-only record must hold at least one candidate that matches an IJ label.
    if (labeledOnly && definitionInfos.none { it.isIJDefinition == true }) return

    val llmFuzzyResolveDataPoint = LLMFuzzyResolveDataPoint(
        usageFilePath = usageInfo.filePath,
        usageOffset = usageInfo.offset,
        usageLine = usageInfo.position.line,
        usageColumn = usageInfo.position.column,
        usageLanguage = usageInfo.language,
        usageCalledValue = usageInfo.name,
        usageLines = usageLines.map { it.trim() },
        usagesImports = imports.map { it.trim() },
        definitions = definitionInfos,
    )
    // At most one record is emitted per usage.
    flowCollector.emit(llmFuzzyResolveDataPoint)
}
