/*
 * Extracts function and variable symbols from shell scripts for indexing. collectSymbols reads the
 * document text and has ShellRegions split it into regions parsed by parseShell. It walks each
 * region's syntax tree with symbolsIn, and for a region without a tree it falls back to taking a
 * function name from the region's line with ShellBlocks. Offsets are made absolute by adding each
 * region's start. Each symbol carries its kind as a SymbolType name, which
 * getIndexTypeBySymbolType maps back to an index category.
 */
package ai.grazie.code.indexing.lang.shell.impl

import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.getTextAsStr
import ai.grazie.code.indexing.lang.shell.ShellBlocks
import ai.grazie.code.indexing.lang.shell.ShellRegions
import ai.grazie.code.indexing.model.IndexItemType
import java.nio.file.Path

class ShellSymbolCollector(
    private val languageProvider: EmbLanguageProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, *>,
) : EmbCommonSymbolCollector<Path> {
    /**
     * Only files the language provider reports as Shell pass; collectSymbols itself does not
     * repeat this check.
     */
    override suspend fun isApplicable(path: Path): Boolean =
        languageProvider.language(path) == EmbLanguage.Shell

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        // A path with no available text yields no symbols rather than an error.
        val text = documentProvider.charsByPath(path) ?: return emptyList()
        return ShellRegions { parseShell(it) }.split(text).flatMap { region ->
            val tree = region.tree
            if (tree != null) {
                // Variables are collected only when the region has no scopes; function names are
                // collected either way.
                symbolsIn(tree, region.start, collectVariables = region.scopes.isEmpty())
            } else {
                // A region that failed to parse contributes at most one symbol, a function name.
                listOfNotNull(damagedFunctionName(text, region.start))
            }
        }
    }

    /**
     * For a region without a syntax tree, takes a function name from the line at [regionStart], if there is one.
     */
    private fun damagedFunctionName(text: CharSequence, regionStart: Int): EmbSymbolDefinition? {
        val line = ShellBlocks.lineAt(text, regionStart)
        val name = ShellBlocks.functionName(line) ?: return null
        // The name range is relative to the line, so adding regionStart gives a document offset,
        // e.g. a range starting at 9 in a region at 120 gives 129.
        return ShellSymbol(line.substring(name), regionStart + name.first, SymbolType.FUNCTION.name)
    }

    private data class ShellSymbol(
        override val name: String,
        override val offset: Int,
        override val type: String,
    ) : EmbSymbolDefinition

    /**
     * Matches by enum name, so any string other than FUNCTION or VARIABLE maps to null.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? = when (SymbolType.entries.find { it.name == type }) {
        SymbolType.FUNCTION -> IndexItemType.METHODS
        SymbolType.VARIABLE -> IndexItemType.PROPERTIES
        null -> null
    }

    /**
     * Function definitions in [tree] and, if [collectVariables], variable assignments outside of functions;
     * offsets are shifted by [regionStart].
     */
    private fun symbolsIn(tree: EmbSyntaxNode, regionStart: Int, collectVariables: Boolean): List<EmbSymbolDefinition> {
        val symbols = mutableListOf<EmbSymbolDefinition>()
        // Depth-first walk with an explicit stack; each entry carries whether the node lies inside
        // a function definition, and deep trees don't grow the call stack.
        val pending = ArrayDeque(listOf(tree to false))
        while (pending.isNotEmpty()) {
            val (node, insideFunction) = pending.removeLast()
            val found: Pair<EmbSyntaxNode, SymbolType>? = when (node.type) {
                // The name is the first WORD child; a definition without one adds no symbol, but
                // its body is still walked.
                ShellElementTypeAdapter.FUNCTION_DEFINITION -> node.children().firstOrNull {
                    it.type == ShellElementTypeAdapter.WORD
                }?.let { it to SymbolType.FUNCTION }
                ShellElementTypeAdapter.ASSIGNMENT_COMMAND ->
                    variableName(node)
                        ?.takeIf { collectVariables && !insideFunction }?.let { it to SymbolType.VARIABLE }
                else -> null
            }
            // Node offsets are relative to the region, so regionStart is added.
            found?.let { (name, symbolType) ->
                symbols += ShellSymbol(getTextAsStr(name), regionStart + name.startOffset.toInt(), symbolType.name)
            }
            // The definition's own name is recorded before this flag is set; everything beneath it
            // counts as inside a function, which drops variables there but keeps nested function
            // names.
            val childInsideFunction = insideFunction || node.type == ShellElementTypeAdapter.FUNCTION_DEFINITION
            // Children are pushed in reverse so the stack pops them in source order, keeping
            // symbols in document order.
            node.children().toList().asReversed().forEach { pending += it to childInsideFunction }
        }
        return symbols
    }

    enum class SymbolType { FUNCTION, VARIABLE }

    private companion object {
        val declarationCommands = setOf("export", "readonly", "declare", "typeset")
        val variableNamePattern = Regex("[A-Za-z_][A-Za-z0-9_]*")

        /**
         * Returns the name node of an assignment that defines a plain (non-array) variable, or null.
         */
        fun variableName(assignment: EmbSyntaxNode): EmbSyntaxNode? {
            // For example, export FOO=1 is kept because its directive is in declarationCommands,
            // while local FOO=1 is dropped because local is not.
            val definesVariable = when (assignment.parent()?.type) {
                ShellElementTypeAdapter.SIMPLE_COMMAND -> false
                // an argument counts only for export/readonly/declare/typeset
                ShellElementTypeAdapter.SIMPLE_COMMAND_ELEMENT ->
                    assignment.parent()?.parent()?.children()
                        ?.firstOrNull { it.type == ShellElementTypeAdapter.GENERIC_COMMAND_DIRECTIVE }?.text
                        ?.toString() in declarationCommands
                else -> true
            }
            if (!definesVariable) return null
            // Array assignments such as arr=(1 2) are skipped.
            if (assignment.children().any { it.type == ShellElementTypeAdapter.ARRAY_EXPRESSION }) return null
            val target = assignment.children().firstOrNull() ?: return null
            // The target must be a literal that is a plain identifier, so a name such as 1x is
            // rejected.
            return target.takeIf {
                it.type == ShellElementTypeAdapter.LITERAL && variableNamePattern.matches(it.text)
            }
        }
    }
}
