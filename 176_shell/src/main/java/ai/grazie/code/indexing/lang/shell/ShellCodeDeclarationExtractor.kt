/*
 * Splits shell scripts into declaration chunks for indexing, on top of the shared extractor base.
 * The type sets and header rules below tell the base which syntax nodes become anchors: function
 * definitions of at least 300 characters, and compound commands (if, loops, case) longer than 1000
 * characters, whose header stops before the body child. extract first has ShellRegions split the
 * source. A single region that holds the whole tree goes straight to the base; otherwise each
 * parsed region is extracted and moved to file offsets, and each unparsed region is cut into line
 * chunks. Small neighbouring pieces are then folded together up to the chunk limit.
 */
package ai.grazie.code.indexing.lang.shell

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbShellElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import ai.grazie.code.indexing.chunk.Declaration
import ai.grazie.code.indexing.chunk.ExtractParameters
import ai.grazie.code.indexing.chunk.isIn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList

class ShellCodeDeclarationExtractor<Path, BaseElementType>(
    languageProvider: EmbLanguageProvider<Path & Any>,
    private val shellElementTypeProvider: EmbShellElementTypeProvider<BaseElementType & Any>,
    parse: (CharSequence) -> EmbSyntaxNode,
) : CodeDeclarationExtractorBase<Path & Any, EmbSyntaxElementType<BaseElementType & Any>>(languageProvider) {
    override val languages: Set<EmbLanguage> = setOf(EmbLanguage.Shell)

    /**
     * Used as the chunk limit only when params.maxBlockSize is -1.
     */
    override val chunkLengthLimit: Int = 2000

    /**
     * The parse function is not used by this class itself; it is handed to ShellRegions, which may
     * parse parts of the source to produce region subtrees.
     */
    private val regions = ShellRegions(parse)

    override val anchorDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType & Any>> =
        setOf(shellElementTypeProvider.FUNCTION_DEFINITION)

    override val statementListTokens: Set<EmbSyntaxElementType<BaseElementType & Any>> =
        setOf(shellElementTypeProvider.BLOCK, shellElementTypeProvider.PARENTHESES_BLOCK)

    protected override val declarationPrefixTokens: Set<EmbSyntaxElementType<BaseElementType & Any>> =
        setOf(shellElementTypeProvider.COMMENT)

    protected override val declarationSuffixTokens: Set<EmbSyntaxElementType<BaseElementType & Any>> = setOf(
        shellElementTypeProvider.RBRACE,
        shellElementTypeProvider.RPAREN,
        shellElementTypeProvider.AMPERSAND,
        shellElementTypeProvider.FI_KEYWORD,
        shellElementTypeProvider.DONE_KEYWORD,
        shellElementTypeProvider.ESAC_KEYWORD,
        shellElementTypeProvider.CASE_END,
        shellElementTypeProvider.REDIRECTION,
    )

    protected override val junkTokens: Set<EmbSyntaxElementType<BaseElementType & Any>> = setOf(
        shellElementTypeProvider.SHEBANG,
        shellElementTypeProvider.SEMICOLON,
        shellElementTypeProvider.LBRACE,
        shellElementTypeProvider.RBRACE,
    ).union(shellElementTypeProvider.WHITESPACES)

    // For each compound construct, the child types at which its header ends:
    // the header is every child before the first of them.
    private val headerEnds: Map<Any, Set<EmbSyntaxElementType<BaseElementType & Any>>> = mapOf(
        shellElementTypeProvider.IF_COMMAND to setOf(shellElementTypeProvider.THEN_CLAUSE),
        shellElementTypeProvider.ELIF_CLAUSE to setOf(shellElementTypeProvider.THEN_CLAUSE),
        shellElementTypeProvider.ELSE_CLAUSE to setOf(shellElementTypeProvider.COMPOUND_LIST),
        shellElementTypeProvider.FOR_COMMAND to setOf(shellElementTypeProvider.DO_BLOCK),
        shellElementTypeProvider.WHILE_COMMAND to setOf(shellElementTypeProvider.DO_BLOCK),
        shellElementTypeProvider.UNTIL_COMMAND to setOf(shellElementTypeProvider.DO_BLOCK),
        shellElementTypeProvider.SELECT_COMMAND to setOf(shellElementTypeProvider.DO_BLOCK),
        shellElementTypeProvider.CASE_COMMAND to setOf(shellElementTypeProvider.CASE_CLAUSE),
        shellElementTypeProvider.CASE_CLAUSE to setOf(shellElementTypeProvider.COMPOUND_LIST),
        shellElementTypeProvider.SIMPLE_COMMAND to emptySet(),
    )

    /**
     * A function definition must be at least MIN_FUNCTION_ANCHOR_SIZE long, and a headerEnds
     * construct must be longer than MIN_SCOPE_SIZE. A COMMANDS_LIST that only wraps one function
     * definition takes that function's verdict.
     */
    override fun isAnchorDeclaration(node: EmbSyntaxNode): Boolean = if (super.isAnchorDeclaration(node)) {
        node.size() >= MIN_FUNCTION_ANCHOR_SIZE
    } else if (node.type in headerEnds) {
        node.size() > MIN_SCOPE_SIZE
    } else node.wrappedFunction()?.let { isAnchorDeclaration(it) } ?: false

    /**
     * Only the first child of an anchoring function definition counts, found by its start offset
     * matching the parent's.
     */
    override fun isAnchorKeyword(node: EmbSyntaxNode): Boolean {
        val parent = node.parent() ?: return false
        return parent.type == shellElementTypeProvider.FUNCTION_DEFINITION &&
                node.startOffset == parent.startOffset &&
                isAnchorDeclaration(parent)
    }

    override fun headerTokensFor(node: EmbSyntaxNode): List<EmbSyntaxNode>? {
        // A wrapper list gets no header of its own, so the header comes from the wrapped function
        // definition.
        if (!isAnchorDeclaration(node) || node.wrappedFunction() != null) return null
        val ends = headerEnds[node.type] ?: return super.headerTokensFor(node)
        // A construct whose first child is already an end type yields an empty list, returned as
        // null.
        return node.children().takeWhile { !it.type.isIn(ends) }.toList().takeIf { it.isNotEmpty() }
    }

    override fun postProcessHeaderString(node: EmbSyntaxNode, header: String): String {
        // Keeps the first line of the trimmed header and drops a trailing line-continuation
        // backslash. A header such as "for f in *;" then loses its ";" after the base processing.
        val declarationString = header.trim().lines().first().removeSuffix("\\")
        return super.postProcessHeaderString(node, declarationString).removeSuffix(";")
    }

    override suspend fun extract(tree: EmbSyntaxNode, params: ExtractParameters, path: Path & Any): Flow<Declaration> {
        val source = tree.text
        // A maxBlockSize of -1 means no limit was given, so the default 2000 applies.
        val limit = params.maxBlockSize.takeIf { it != -1 } ?: chunkLengthLimit
        val parts = regions.split(source, tree, 2 * limit)
        // One region that reuses the original tree means no splitting happened, and the base
        // result can be used unchanged except for its text.
        val scopesAreSurroundingContext = (parts.singleOrNull()?.tree == tree)
        if (scopesAreSurroundingContext) {
            return super.extract(tree, params, path).map { withContentOf(it, source) }
        }

        // A region with a tree goes through the base extractor. A region without one (tree is
        // null) falls back to plain line chunks.
        val pieces = parts.flatMap { region ->
            region.tree?.let { regionTree ->
                val declarations = super.extract(regionTree, params, path).toList()
                declarations.mapNotNull { placedIn(it, source, region, params) }
            } ?: lineChunks(source, region, limit, params)
        }

        return foldSmallPieces(source, pieces, limit).map { it.declaration }.asFlow()
    }

    /**
     * The location range is inclusive, so last + 1 is the end offset used for substring. The
     * content is re-read from the source and post-processed again.
     */
    private fun withContentOf(declaration: Declaration, source: CharSequence): Declaration =
        Declaration(
            declaration.location,
            postProcessDeclarationString(source.substring(
                declaration.location.first.toInt(),
                declaration.location.last.toInt() + 1
            )),
            declaration.context
        )

    /**
     * Base offsets are relative to the region's subtree, so region.start is added to place them in
     * the file. Returns null when the span is only whitespace.
     */
    private fun placedIn(declaration: Declaration, source: CharSequence, region: ShellRegion, params: ExtractParameters): Piece? {
        val context =
            if (params.addCodeBlockContext) region.scopes + declaration.context else declaration.context
        val placed = declarationBetween(
            source,
            region.start + declaration.location.first.toInt(),
            region.start + declaration.location.last.toInt() + 1,
            context
        ) ?: return null
        return Piece(placed, region.scopes, byLines = false)
    }

    private fun lineChunks(source: CharSequence, region: ShellRegion, limit: Int, params: ExtractParameters): List<Piece> {
        // Parser-less path: carve the scope into whole-line chunks of at most limit,
        // cutting at line breaks and breaking any single line that alone exceeds limit.
        val context = if (params.addCodeBlockContext) region.scopes else emptyList()
        val pieces = mutableListOf<Piece>()
        fun add(start: Int, end: Int) {
            declarationBetween(source, start, end, context)
                ?.let { pieces += Piece(it, region.scopes, byLines = true) }
        }

        var chunkStart = region.start
        var pos = region.start
        while (pos < region.end) {
            // The step end is one past the value lineEnd returns, but never past region.end.
            val lineEnd = minOf(lineEnd(source, pos) + 1, region.end)
            // Flushes the lines gathered so far before a line that would push the chunk past
            // limit. The pos > chunkStart check keeps an empty chunk from being flushed.
            if (lineEnd - chunkStart > limit && pos > chunkStart) {
                add(chunkStart, pos)
                chunkStart = pos
            }
            // Cuts a single over-long line into pieces of exactly limit characters. For example,
            // with limit 12 and a 31-character step from 0, it cuts 0..12 and 12..24, leaving
            // 24..31 to grow.
            while (lineEnd - chunkStart > limit) {
                add(chunkStart, chunkStart + limit)
                chunkStart += limit
            }
            pos = lineEnd
        }
        // The remainder is added last; declarationBetween drops it if it is only whitespace.
        add(chunkStart, region.end)
        return pieces
    }

    private fun foldSmallPieces(source: CharSequence, pieces: List<Piece>, limit: Int): List<Piece> {
        // Merges small neighbouring pieces with the same scopes into chunks of at most limit.
        val folded = mutableListOf<Piece>()
        // Joins only when either side is small and foldable and both have equal scopes. The
        // context and scopes of the longer of the two are kept.
        fun appendOrJoin(incoming: Piece) {
            val lastFoldable = folded.lastOrNull()
                ?.takeIf { it.isFoldable() || incoming.isFoldable() }
                ?.takeIf { it.scopes == incoming.scopes }
            val joined = lastFoldable?.let { last ->
                val longer = maxOf<Piece>(last, incoming, compareBy { it.end - it.start })
                join(source, last, incoming, limit, longer.declaration.context, longer.scopes)
            }
            if (joined != null) folded[folded.lastIndex] = joined else folded += incoming
        }

        // A small piece that opens a block is held back and joined with the piece after it.
        var header: Piece? = null
        for (current in pieces) {
            var piece = current
            header?.let { opening ->
                val continued = join(source, opening, piece, limit, opening.declaration.context, piece.scopes)
                // If the held header can't be joined, it is stored alone and the current piece
                // goes on as it is.
                if (continued != null) piece = continued else appendOrJoin(opening)
            }
            // A joined piece can itself end in a block opener and be held again.
            header = piece.takeIf { it.isBlockHeader() }
            if (header == null) appendOrJoin(piece)
        }
        // Flushes a header left over after the last piece.
        header?.let(::appendOrJoin)
        return folded
    }

    private fun join(
        source: CharSequence,
        first: Piece,
        second: Piece,
        limit: Int,
        context: List<String>,
        scopes: List<String>,
    ): Piece? {
        // The span runs from first.start to second.end, so any text between the two pieces is
        // included. A span longer than limit is not joined.
        if (second.end - first.start > limit) return null
        val joined = declarationBetween(source, first.start, second.end, context) ?: return null
        // The result counts as line-based only when both inputs were.
        return Piece(joined, scopes, first.byLines && second.byLines)
    }

    private fun declarationBetween(
        source: CharSequence,
        start: Int,
        end: Int,
        context: List<String>
    ): Declaration? {
        // Trims whitespace at both ends so that locations and content start and end on code. A
        // span that is all whitespace gives null.
        var startOffset = start
        var endOffset = end
        while (startOffset < endOffset && source[startOffset].isWhitespace()) startOffset++
        while (endOffset > startOffset && source[endOffset - 1].isWhitespace()) endOffset--
        if (startOffset == endOffset) return null
        // The range is built with until, so location.last is endOffset - 1.
        return Declaration(
            startOffset.toUInt() until endOffset.toUInt(),
            postProcessDeclarationString(source.subSequence(startOffset, endOffset).toString()),
            context
        )
    }

    private fun EmbSyntaxNode.size(): Int = (endOffset - startOffset).toInt()

    /**
     * start and end are half-open file offsets taken from the declaration's inclusive location.
     */
    private class Piece(val declaration: Declaration, val scopes: List<String>, val byLines: Boolean) {
        val start: Int get() = declaration.location.first.toInt()
        val end: Int get() = declaration.location.last.toInt() + 1

        // Only pieces shorter than MIN_PIECE_SIZE can fold. A parsed piece must also lie inside at
        // least one scope.
        fun isFoldable() = end - start < ShellCodeDeclarationExtractor.MIN_PIECE_SIZE && (byLines || scopes.isNotEmpty())
        // Only small line chunks qualify, judged by ShellBlocks.opensBlock on their last line.
        fun isBlockHeader() = byLines && end - start < ShellCodeDeclarationExtractor.MIN_PIECE_SIZE &&
                ShellBlocks.opensBlock(declaration.content.lines().last())
    }

    /**
     * Whitespace, semicolons, braces and other junk children are ignored. Exactly one meaningful
     * child must remain, and it must be a function definition.
     */
    private fun EmbSyntaxNode.wrappedFunction(): EmbSyntaxNode? {
        if (type != shellElementTypeProvider.COMMANDS_LIST) return null
        val content = children().filter { !it.type.isIn(junkTokens) && it.text.isNotBlank() }.singleOrNull() ?: return null
        return content.takeIf { it.type == shellElementTypeProvider.FUNCTION_DEFINITION }
    }

    private companion object {
        private const val MIN_FUNCTION_ANCHOR_SIZE = 300
        private const val MIN_SCOPE_SIZE = 1000
        private const val MIN_PIECE_SIZE = 200
    }
}
