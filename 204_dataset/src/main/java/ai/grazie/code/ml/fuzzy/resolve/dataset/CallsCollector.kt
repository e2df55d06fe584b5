package ai.grazie.code.ml.fuzzy.resolve.dataset

import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.ml.fuzzy.resolve.utils.UsageInfo
import ai.grazie.code.ml.fuzzy.resolve.utils.getFunctionsCalls
import ai.grazie.code.ml.fuzzy.resolve.utils.getIdentifierAtOffset

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants

import java.io.File
import java.nio.file.Path

import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.readText

/**
 * Writes the function calls of the parsed files of [languages] to [outputFile], one [UsageInfo] a line, with
 * paths relative to the parent of [projectRoot] (so they start with [projectName]).
 */
class CallsCollector(
    private val fileToAstCache: Map<Path, SyntaxNode>,
    private val projectRoot: File,
    private val projectName: String,
    private val languages: List<Language>,
    private val outputFile: File,
) {
    suspend fun run() {
        outputFile.bufferedWriter().use { out ->
            for ((path, ast) in fileToAstCache.entries.sortedBy { it.key }) {
                val language = JVMLanguageProvider.language(path)?.takeIf { it in languages } ?: continue
                val text = path.readText()
                val filePath = "$projectName/${projectRoot.toPath().relativize(path).invariantSeparatorsPathString}"
                for (offset in calledNameOffsets(ast, language)) {
                    val usageInfo = UsageInfo.build(filePath, offset, text, language, ast) ?: continue
                    out.appendLine(jsonSerializer.encodeToString(UsageInfo.serializer(), usageInfo))
                }
            }
        }
    }

    /** The offset of the name that each call calls: the last identifier of the called expression. */
    private fun calledNameOffsets(ast: SyntaxNode, language: Language): List<Int> =
        getFunctionsCalls(ast, language).mapNotNull { call ->
            call.children().firstOrNull()?.descendants()?.lastOrNull { getIdentifierAtOffset(it, language, it.startOffset) == it }
        }.map { it.startOffset }.toList()
}
