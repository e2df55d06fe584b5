package ai.grazie.code.ml.fuzzy.resolve.dataset.utils

import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.insight.psi.Parser
import ai.grazie.code.insight.psi.cancellationProvider
import ai.grazie.code.insight.psi.getTextAsStr
import ai.grazie.code.insight.psi.visitDescendants
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import java.nio.file.Path

/**
 * Trees in fileToAstCache are looked up by exact Path; a miss parses the file text instead.
 */
abstract class CachingCommonSymbolCollector(private val fileToAstCache: Map<Path, SyntaxNode>) : SymbolCollector<Path> {

    abstract val language: Language

    abstract val parser: Parser

    /**
     * Predicate to determine if a [SyntaxNode] is an identifier.
     */
    abstract fun isIdentifier(node: SyntaxNode): Boolean

    abstract fun nodeFilter(node: SyntaxNode): Boolean

    abstract fun matches(node: SyntaxNode): Boolean

    override suspend fun isApplicable(path: Path): Boolean = JVMLanguageProvider.language(path) == language

    /**
     * Collect all symbols defined in a file at the specified path.
     * @param path to the file to collect symbols from
     * @return list of [SymbolDefinition] representing defined symbols
     */
    override suspend fun collectSymbols(path: Path): List<SymbolDefinition> {
        // The file is read on the IO dispatcher, and is read even when a cached tree exists.
        val text = withContext(Dispatchers.IO) { path.toFile().readText() }
        val result = mutableListOf<SymbolDefinition>()

        // Use the cached tree when present, otherwise parse the file text
        val rootNode = fileToAstCache[path] ?: parser.parse(text, cancellationProvider(currentCoroutineContext().job))

        // Nodes for which nodeFilter returns false are passed to visitDescendants as filtered out.
        // Subclasses use this to keep imports, package headers and code blocks out of the search.
        rootNode.visitDescendants({ node -> nodeFilter(node) }) { node ->
            if (matches(node)) {
                // Only the first identifier child names the symbol. A matched node with no
                // identifier child adds nothing.
                val nameIdentifier = node.findFirstChild(::isIdentifier)
                if (nameIdentifier != null) {
                    val symbolName = nameIdentifier.getTextAsStr()
                    result.add(
                        SymbolDefinition(
                            symbolName,
                            nameIdentifier.startOffset.toInt()
                        )
                    )
                }
            }
        }

        return result
    }
}
