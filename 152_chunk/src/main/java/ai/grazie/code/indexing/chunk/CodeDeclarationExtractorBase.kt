/*
 * Splits a parsed syntax tree into code chunks of bounded size and returns each one as a
 * Declaration holding its offset range, its normalized text and, optionally, the headers of the
 * declarations that enclose it. extract runs a fixed pipeline. flattenNodeTree walks the tree
 * depth-first into ordered SyntaxNodeSlice leaves, each tagged with its owning declaration and its
 * statement scopes. buildChunks groups those slices under a block size. Two merge passes then
 * rejoin chunks that hold only suffixes and small neighbouring chunks, enforceChunkSize re-splits
 * anything wider than maxChunkSize, and joinNodeUnion renders each chunk. Subclasses describe
 * their language through the token sets and open hooks, and most open token sets default to empty,
 * which turns off the rules that depend on them.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Path is whatever identifies a source file to the language provider. BaseSyntaxElement is the
 * element type held in the token sets, which are matched against node types through isIn.
 */
public abstract class CodeDeclarationExtractorBase<Path, BaseSyntaxElement>(
    protected val languageProvider: EmbLanguageProvider<Path>,
) : CodeDeclarationExtractor<Path> {
    /**
     * Node types treated as comments: they become single slices during flattening, can attach to
     * the preceding code as trailing comments, and count as leading documentation when small
     * chunks are merged.
     */
    protected open val commentTokens: Set<BaseSyntaxElement> = emptySet()
    protected open val anchorKeywordsTokens: Set<BaseSyntaxElement> = emptySet()
    /**
     * Nodes of these types are emitted as one slice and are never descended into, whatever their
     * size.
     */
    protected open val atomicDeclarationTokens: Set<BaseSyntaxElement> = emptySet()
    /**
     * Tokens that carry no meaning on their own. Slices of these types are not meaningful, a chunk
     * made only of them and whitespace is dropped, and closing brackets among them mark a chunk
     * that holds only a suffix.
     */
    protected open val junkTokens: Set<BaseSyntaxElement> = emptySet()
    /**
     * Tokens that lead into a declaration. They take the following declaration as their owner and
     * stay at the buffer tail so they can be carried into that declaration's chunk.
     */
    protected open val declarationPrefixTokens: Set<BaseSyntaxElement> = emptySet()
    /**
     * Tokens that close a declaration. A chunk holding only these (plus blanks or junk) is
     * appended to the chunk before it.
     */
    protected open val declarationSuffixTokens: Set<BaseSyntaxElement> = emptySet()

    /**
     * supports accepts a path only when the provider reports one of these languages for it.
     */
    abstract val languages: Set<EmbLanguage>

    protected open fun isCommentNode(node: EmbSyntaxNode): Boolean = node.type.isIn(commentTokens)

    /**
     * The default returns the node itself when its type is callable. Callers only test the result
     * for null, so an override can report callability without returning the same node.
     */
    protected open fun callableNodeFor(node: EmbSyntaxNode): EmbSyntaxNode? =
        node.takeIf { it.type.isIn(callableDeclarationTokens) }

    private fun isCallable(node: EmbSyntaxNode): Boolean = callableNodeFor(node) != null

    /**
     * Finds a callable's body among its direct children. Example: for the children "fun", "f()",
     * "=", " ", "1", the body is "1". Without "=" or "=>", it takes the first child whose type is
     * a body type, and then the first non-prefix child that directly contains one, so the result
     * may sit one level deeper than a direct child.
     */
    protected open fun callableBodyFor(node: EmbSyntaxNode): EmbSyntaxNode? {
        val children = node.children().toList()
        // Expression bodies come first: the first non-blank child after the first "=" or "=>"
        // child is the body.
        children.indexOfFirst { it.getTextAsStr() == "=" || it.getTextAsStr() == "=>" }.takeIf { it >= 0 }?.let { idx ->
            return children.drop(idx + 1).firstOrNull { it.getTextAsStr().isNotBlank() }
        }
        return children.firstOrNull { it.type.isIn(callableBodyTokens) }
            ?: children.firstOrNull { child ->
                !child.type.isIn(declarationPrefixTokens) &&
                    child.children().any { it.type.isIn(callableBodyTokens) }
            }
    }

    private fun isDeclaration(node: EmbSyntaxNode): Boolean = isAnchorDeclaration(node) || isCallable(node)

    /**
     * Declarations always start a new owner. Data declarations do so only outside any callable; a
     * variable declared inside a function body keeps the function as its owner.
     */
    private fun isDeclarationBoundary(node: EmbSyntaxNode): Boolean {
        if (isDeclaration(node)) return true
        if (!node.type.isIn(dataDeclarationTokens)) return false
        return generateSequence(node.parent()) { it.parent() }.none { isCallable(it) }
    }

    /**
     * Node types that count as declarations in their own right, alongside callables. They become
     * chunk owners and contribute headers to the context.
     */
    abstract val anchorDeclarationTokens: Set<BaseSyntaxElement>

    protected open fun isAnchorDeclaration(node: EmbSyntaxNode): Boolean = node.type.isIn(anchorDeclarationTokens)

    protected open fun isAnchorKeyword(node: EmbSyntaxNode): Boolean = node.type.isIn(anchorKeywordsTokens)

    /**
     * Statement block node types. They are never treated as declaration owners, each one adds a
     * statement scope during flattening, and by default they double as callable body types.
     */
    abstract val statementListTokens: Set<BaseSyntaxElement>

    protected open val callableBodyTokens: Set<BaseSyntaxElement>
        get() = statementListTokens

    protected open val callableDeclarationTokens: Set<BaseSyntaxElement> = emptySet()
    protected open val dataDeclarationTokens: Set<BaseSyntaxElement> = emptySet()

    protected open fun postProcessHeaderTokens(node: EmbSyntaxNode, tokens: List<EmbSyntaxNode>): List<EmbSyntaxNode> {
        return tokens
    }

    /**
     * Collapses each run of whitespace to one space and trims, so "fun  f(\n  x: Int)" becomes
     * "fun f( x: Int)".
     */
    protected open fun postProcessHeaderString(node: EmbSyntaxNode, header: String): String {
        return """\s+""".toRegex().replace(header, " ").trim()
    }

    /**
     * Lines that contain only whitespace become empty lines, so "a\n   \nb" yields "a\n\nb"; the
     * other lines are kept as they are.
     */
    override fun postProcessDeclarationString(declarationStr: String): String {
        return declarationStr.split("\n").joinToString("\n") { if (it.isBlank()) "" else it }
    }

    /**
     * Returns the tokens that form a declaration's header, or null for non-declarations and for
     * empty headers. A callable's header ends at its body; any other declaration's header ends at
     * its first statement-list child.
     */
    protected open fun headerTokensFor(node: EmbSyntaxNode): List<EmbSyntaxNode>? {
        if (!isDeclaration(node)) return null

        val callableBody = if (isCallable(node)) callableBodyFor(node) else null
        val children = node.children().toList()
        // When callableBodyFor found a body below the direct children, no child boundary matches
        // it, so a synthetic node delegating to the declaration is cut at the body's offset;
        // coerceIn keeps the cut inside the text.
        if (callableBody != null && callableBody !in children) {
            // The body is nested deeper, so the header is the declaration text up to the body start
            return listOf(
                object : EmbSyntaxNode by node {
                    override val text: CharSequence = node.text.subSequence(
                        0,
                        (callableBody.startOffset - node.startOffset).toInt().coerceIn(0, node.text.length),
                    )
                    override val endOffset: Long
                        get() = callableBody.startOffset
                },
            )
        }

        // Without a body, every child is taken whenever no child is a statement list, so the whole
        // declaration text can serve as its header.
        val tokens = children.takeWhile {
            if (callableBody != null) it != callableBody else !it.type.isIn(statementListTokens)
        }
        return tokens.takeIf { it.isNotEmpty() }
    }

    override suspend fun supports(path: Path): Boolean {
        return languageProvider.language(path) in languages
    }

    /**
     * Builds the list of enclosing declaration headers, outermost first, by walking from the node
     * (or from its parent when skipCurrent is set) up to the root. Ancestors that are not
     * declarations, or whose header is blank, add nothing.
     */
    protected open fun getNodeContext(node: EmbSyntaxNode, skipCurrent: Boolean): List<String> {
        val context = mutableListOf<String>()
        val startNode = if (skipCurrent) node.parent() else node

        for (curr in generateSequence(startNode) { it.parent() }) {
            if (isDeclaration(curr) && !curr.type.isIn(statementListTokens)) {
                val headerTokens = headerTokensFor(curr)?.let {
                    postProcessHeaderTokens(curr, it)
                }
                val headerString = headerTokens?.joinToString("") { it.text.toString() }?.let {
                    postProcessHeaderString(curr, it)
                }

                if (!headerString.isNullOrBlank()) {
                    context.add(headerString.trim())
                }
            }
        }

        // The walk collects innermost first; reversing yields, e.g., ["class A", "fun f()"] rather
        // than the reverse.
        return context.reversed()
    }

    /**
     * Suffix merging runs before small-chunk packing so closing braces join their declaration
     * first. enforceChunkSize comes after both because suffix merging has no size check and can
     * widen a chunk past maxChunkSize.
     */
    override suspend fun extract(tree: EmbSyntaxNode, params: ExtractParameters, path: Path): Flow<Declaration> {
        val flattened = flattenNodeTree(
            tree,
            blockSize(params),
            path,
            initialDepth = 0,
            maxChunkSize = params.maxChunkSize,
        )
        val chunks = buildChunks(flattened, params, path).mergeDeclarationSuffixChunks()
        val packedChunks = chunks.mergeSmallDeclarationChunks(params)
        return enforceChunkSize(packedChunks, tree, params.maxChunkSize, path)
            .filter { chunk -> chunk.any { !it.type.isIn(junkTokens) && it.getTextAsStr().isNotBlank() } }
            .map { chunk -> joinNodeUnion(chunk, params.addContext) }
    }

    abstract val chunkLengthLimit: Int
    override val chunkSizeLimit: Int get() = chunkLengthLimit
    /**
     * A maxBlockSize of -1 means chunkLengthLimit is used, and the result never exceeds
     * maxChunkSize. Example: -1, a limit of 1500 and a maxChunkSize of 4000 give 1500.
     */
    private fun blockSize(params: ExtractParameters): Int {
        return minOf(params.maxBlockSize.takeIf { it != -1 } ?: chunkLengthLimit, params.maxChunkSize)
    }

    /**
     * Passes through chunks whose span fits maxChunkSize and regroups the rest greedily by span. A
     * single slice larger than the limit flushes the open group and is cut by lines into
     * fragments, each emitted as its own chunk.
     */
    private fun enforceChunkSize(
        chunks: Flow<List<SyntaxNodeSlice<Path>>>,
        tree: EmbSyntaxNode,
        maxChunkSize: Int,
        path: Path,
    ): Flow<List<SyntaxNodeSlice<Path>>> {
        return flow {
            chunks.collect { chunk ->
                if (chunk.isEmpty() || chunk.last().endOffset - chunk.first().startOffset <= maxChunkSize) {
                    emit(chunk)
                    return@collect
                }
                var group = mutableListOf<SyntaxNodeSlice<Path>>()
                for (slice in chunk) {
                    if (maxChunkSize > 0 && slice.contentSize > maxChunkSize) {
                        if (group.isNotEmpty()) {
                            emit(group)
                            group = mutableListOf()
                        }
                        splitOversizedLeaf(slice, maxChunkSize, path).collect { fragment -> emit(listOf(fragment)) }
                    } else {
                        // Span is measured from the group's first start to the candidate's end, so
                        // gaps between slices count toward the limit.
                        if (group.isNotEmpty() && slice.endOffset - group.first().startOffset > maxChunkSize) {
                            emit(group)
                            group = mutableListOf()
                        }
                        group.add(slice)
                    }
                }
                if (group.isNotEmpty()) emit(group)
            }
        }
    }

    /**
     * Packs neighbouring chunks while canMergeSmallChunks allows, keeping one pending accumulated
     * chunk that is emitted when the next chunk cannot join it and again at the end.
     */
    private fun Flow<List<SyntaxNodeSlice<Path>>>.mergeSmallDeclarationChunks(
        params: ExtractParameters,
    ): Flow<List<SyntaxNodeSlice<Path>>> = flow {
        // Example: a block size of 1500, sizeSoftMargin 1.2 and maxChunkSize 4000 give a packing
        // limit of 1800.
        val packingLimit = minOf(
            blockSize(params) * params.sizeSoftMargin,
            params.maxChunkSize.toDouble(),
        )
        var pending: List<SyntaxNodeSlice<Path>>? = null

        collect { chunk ->
            val current = pending
            if (current == null) {
                pending = chunk
            } else if (canMergeSmallChunks(current, chunk, packingLimit)) {
                pending = current + chunk
            } else {
                emit(current)
                pending = chunk
            }
        }

        pending?.let { emit(it) }
    }

    /**
     * Decides whether the current chunk may be appended to the previous one. Both must fit the
     * packing limit and be contiguous, and the remaining rules depend on which declarations own
     * their slices.
     */
    private fun canMergeSmallChunks(
        previous: List<SyntaxNodeSlice<Path>>,
        current: List<SyntaxNodeSlice<Path>>,
        packingLimit: Double,
    ): Boolean {
        val previousFirst = previous.firstOrNull { it.getTextAsStr().isNotBlank() } ?: previous.first()
        val currentLast = current.last()
        // The span starts at the previous chunk's first non-blank slice, so leading whitespace
        // does not count against the limit.
        if (currentLast.endOffset - previousFirst.startOffset > packingLimit) return false
        if (previous.last().endOffset != current.first().startOffset) return false

        // Tiny declarations are at most 250 characters, or the packing limit if that is smaller.
        val tinyLimit = minOf(250.0, packingLimit).toInt()
        val previousTinyOwners = previous.tinyDeclarationOwners(tinyLimit)
        val currentTinyOwners = current.tinyDeclarationOwners(tinyLimit)
        if (previousTinyOwners != null && currentTinyOwners != null) {
            val owner = previousTinyOwners.first()
            val sameKind = previousTinyOwners.plus(currentTinyOwners)
                .all { it.parent() == owner.parent() && isCallable(it) == isCallable(owner) }
            // Tiny declarations merge only as siblings of the same kind (all callables or all
            // non-callables), and not when the next one opens with its own comment, which would
            // then belong to a separate chunk.
            return sameKind && !current.hasLeadingDeclarationComment(currentTinyOwners.first())
        }

        // Outside the tiny case, a chunk that already holds any part of a callable is never
        // extended.
        if (previous.any { slice -> slice.declarationOwner?.let { isCallable(it) } == true }) return false

        val previousOwner = previous.firstNotNullOfOrNull { it.declarationOwner }
        // Ownerless previous content accepts: fully ownerless content; the continuation of a
        // callable whose body starts at its own start; or the opening part of a non-callable
        // declaration that starts within the current chunk and does not reach its end.
        if (previousOwner == null) {
            val currentFirstOwner = current.firstOrNull { it.isMeaningful }?.declarationOwner
            val continuesHeaderlessCallableBody = currentFirstOwner != null && isCallable(currentFirstOwner) &&
                callableBodyFor(currentFirstOwner)?.startOffset == currentFirstOwner.startOffset
            return current.all { it.declarationOwner == null } || continuesHeaderlessCallableBody ||
                (currentFirstOwner != null && !isCallable(currentFirstOwner) &&
                    current.first().startOffset <= currentFirstOwner.startOffset &&
                    currentLast.endOffset < currentFirstOwner.endOffset)
        }
        // The previous chunk must include the start of its owner; a chunk that begins
        // mid-declaration is not extended.
        if (previousFirst.startOffset > previousOwner.startOffset) return false
        // Also rejected when the previous chunk already fully contains some other declaration.
        if (previous.any { node ->
                val owner = node.declarationOwner
                owner != null && owner != previousOwner &&
                    node.startOffset <= owner.startOffset && node.endOffset >= owner.endOffset
            }) {
            return false
        }
        val meaningfulCurrent = current.filter { it.isMeaningful }
        // Merge only when every meaningful slice in the current chunk belongs to the previous
        // owner or to something nested in it, and any callable involved lies entirely inside the
        // merged span.
        if (meaningfulCurrent.all { node ->
                generateSequence(node.declarationOwner) { it.parent() }.any { it == previousOwner }
            } && current.all { node ->
                val owner = node.declarationOwner
                owner == null || !isCallable(owner) ||
                    (owner.startOffset >= previousFirst.startOffset && owner.endOffset <= currentLast.endOffset)
            }
        ) {
            return true
        }

        return false
    }

    /**
     * Returns the distinct owners of the meaningful slices when each one is a callable or data
     * declaration that the chunk covers from its start to its end within tinyLimit characters;
     * otherwise it returns null.
     */
    private fun List<SyntaxNodeSlice<Path>>.tinyDeclarationOwners(
        tinyLimit: Int,
    ): List<EmbSyntaxNode>? {
        val owners = filter { it.isMeaningful }
            .map { it.declarationOwner ?: return null }
            .distinct()
        if (owners.isEmpty()) return null

        return owners.all { owner ->
            val nodes = filter { it.declarationOwner == owner && it.getTextAsStr().isNotBlank() }
            (isCallable(owner) || owner.type.isIn(dataDeclarationTokens)) &&
                nodes.first().startOffset <= owner.startOffset &&
                nodes.last().endOffset >= owner.endOffset &&
                nodes.last().endOffset - nodes.first().startOffset <= tinyLimit
        }.takeIf { it }?.let { owners }
    }

    /**
     * True when a documentation-like comment leads the declaration. The comment can come first in
     * the chunk, sit among the owner's leading prefix children, or be the first meaningful child
     * of a callable's body.
     */
    private fun List<SyntaxNodeSlice<Path>>.hasLeadingDeclarationComment(owner: EmbSyntaxNode): Boolean {
        if (takeWhile { it.getTextAsStr().isBlank() || isCommentNode(it.node) }.any { isCommentNode(it.node) }) return true
        if (owner.children()
                .takeWhile { it.getTextAsStr().isBlank() || it.type.isIn(declarationPrefixTokens) || isCommentNode(it) }
                .any { isCommentNode(it) }
        ) {
            return true
        }

        return owner.takeIf { isCallable(it) }?.let { callableBodyFor(it) }
            ?.children()
            ?.firstOrNull { it.getTextAsStr().isNotBlank() && !it.type.isIn(junkTokens) }
            ?.let { isCommentNode(it) } == true
    }

    /**
     * Appends every chunk that holds only closing tokens, or only a trailing comment, to the chunk
     * before it. Several such chunks in a row all join the same pending chunk, and the first chunk
     * is never absorbed.
     */
    private fun Flow<List<SyntaxNodeSlice<Path>>>.mergeDeclarationSuffixChunks(): Flow<List<SyntaxNodeSlice<Path>>> {
        return flow {
            var pending: List<SyntaxNodeSlice<Path>>? = null

            collect { chunk ->
                val previous = pending
                if (previous != null && (chunk.isDeclarationSuffixOnly() || chunk.isTrailingCommentSuffix())) {
                    pending = previous + chunk
                } else {
                    previous?.let { emit(it) }
                    pending = chunk
                }
            }

            pending?.let { emit(it) }
        }
    }

    /**
     * True when the chunk contains a trailing comment and every other slice is blank, a suffix
     * token or junk.
     */
    private fun List<SyntaxNodeSlice<Path>>.isTrailingCommentSuffix(): Boolean {
        return any { it.node.isTrailingComment() } && all {
            it.getTextAsStr().isBlank() ||
                it.node.isTrailingComment() ||
                it.type.isIn(declarationSuffixTokens) ||
                it.type.isIn(junkTokens)
        }
    }

    /**
     * All slices must be blank, suffix tokens or junk, and at least one must be a suffix token or
     * a closing bracket. A chunk of only whitespace or only "," therefore does not qualify.
     */
    private fun List<SyntaxNodeSlice<Path>>.isDeclarationSuffixOnly(): Boolean {
        var hasDeclarationSuffix = false
        val allValidSuffixes = all { node ->
            val text = node.getTextAsStr()
            when {
                text.isBlank() -> true
                node.type.isIn(declarationSuffixTokens) -> {
                    hasDeclarationSuffix = true
                    true
                }
                node.type.isIn(junkTokens) -> {
                    if (text.trim() in setOf("}", ")", "]")) {
                        hasDeclarationSuffix = true
                    }
                    true
                }
                else -> false
            }
        }
        return allValidSuffixes && hasDeclarationSuffix
    }

    /**
     * Renders a chunk as a Declaration. Surrounding blank slices are dropped, trailing whitespace
     * is removed from both the text and the end offset, and the context headers are computed when
     * requested.
     */
    protected fun joinNodeUnion(nodeUnion: List<SyntaxNodeSlice<Path>>, addContext: Boolean): Declaration {
        val normalizedUnion = nodeUnion
            .dropWhile { it.getTextAsStr().isBlank() }
            .dropLastWhile { it.getTextAsStr().isBlank() }
        // The shallowest slice is taken. When it begins its parent's text, the parent is used
        // instead, so context lookup starts from the node that actually opens the chunk.
        val nestedNode = normalizedUnion.minBy { it.depth }
        val topLevelNode = nestedNode.parent()?.takeIf {
            it.getTextAsStr().startsWith(nestedNode.getTextAsStr())
        } ?: nestedNode

        val union = normalizedUnion.joinToString("") { it.getTextAsStr() }
        val trimmedRight = union.trimEnd()
        // Example: joined text "foo()\n  " is 8 characters and trims to 5, so a last end offset of
        // 108 becomes an exclusive end of 105.
        val trimmedRightSuffix = union.length - trimmedRight.length
        val rangeStartOffset = normalizedUnion.first().startOffset.toUInt()
        val rangeEndOffset = (normalizedUnion.last().endOffset - trimmedRightSuffix).toUInt()
        return Declaration(
            offsetRange = rangeStartOffset..<rangeEndOffset,
            declarationString = postProcessDeclarationString(trimmedRight),
            context = if (addContext) {
                // When the chunk starts inside a callable, context comes from that callable. The
                // callable's own header is skipped if the chunk contains its start, because the
                // header text is already part of the chunk.
                normalizedUnion.first().declarationOwner?.takeIf { isCallable(it) }?.let { callable ->
                    getNodeContext(callable, normalizedUnion.any { it.node == callable && it.startOffset == callable.startOffset })
                } ?: getNodeContext(topLevelNode, isDeclaration(topLevelNode))
            } else {
                listOf()
            },
        )
    }

    /**
     * Flattens the tree into document-ordered slices. Each popped node first gets its declaration
     * owner. Small callables become one slice and large callables are cut into header, body and
     * trailing parts. Atomic and comment nodes are single slices, and other nodes are descended
     * only when too big, when they are the root, or when they hold an unowned nested declaration.
     */
    protected fun flattenNodeTree(
        node: EmbSyntaxNode,
        maxBlockSize: Int,
        contentPath: Path,
        initialDepth: Int = 0,
        maxChunkSize: Int = 4000,
    ): List<SyntaxNodeSlice<Path>> {
        return buildList {
            // Children are pushed in reverse, so popping from the end visits nodes in document
            // order.
            val stack = ArrayDeque(listOf(NodeTraversalState(initialDepth, node, emptyList(), null, null)))
            while (stack.isNotEmpty()) {
                val popped = stack.removeLast()
                // Owner resolution: a declaration boundary owns itself. A trailing comment joins
                // the owner of the last non-blank slice already emitted. Other non-blank,
                // non-prefix nodes inherit the owner. Blanks and prefix tokens attach to the
                // declaration that follows them, if there is one.
                val baseNode = popped.node.takeIf {
                    (isDeclarationBoundary(it) && !it.type.isIn(statementListTokens))
                } ?: if (popped.node.isTrailingComment()) {
                    lastOrNull { it.getTextAsStr().isNotBlank() }?.declarationOwner ?: popped.declarationOwner
                } else if (!popped.node.type.isIn(declarationPrefixTokens) && popped.node.getTextAsStr().isNotBlank()) {
                    popped.declarationOwner
                } else {
                    popped.node.followingDeclaration() ?: popped.declarationOwner
                }
                val state = popped.copy(declarationOwner = baseNode)
                val current = state.node
                // Depth beyond 10000 is treated as a runaway traversal and aborts with an error.
                if (state.depth > 10_000) error("Infinite loop detected in SyntaxNodeSlice depth calculation for $contentPath")

                if (isCallable(current) && current.endOffset - current.startOffset <= maxChunkSize) {
                    add(state.toSlice(contentPath))
                } else if (isCallable(current)) {
                    val children = current.children().toList()
                    val callableBody = callableBodyFor(current)
                    val headerEnd = callableBody?.startOffset ?: current.endOffset
                    val beforeBodySize = headerEnd - current.startOffset
                    // If everything from the callable's start through the end of its body fits,
                    // that prefix becomes one slice, and only the nodes after the body (drop(1)
                    // skips the body itself) are traversed separately.
                    if (callableBody != null && callableBody.endOffset - current.startOffset <= maxChunkSize) {
                        add(
                            state.toSlice(contentPath).copy(
                                text = current.text.subSequence(0, (callableBody.endOffset - current.startOffset).toInt()),
                                endOffset = callableBody.endOffset,
                            ),
                        )
                        stack.addAll(
                            current.bodyAndTrailingNodes(callableBody)
                                .drop(1)
                                .map { state.copy(depth = state.depth + 1, node = it) }
                                .reversed(),
                        )
                        continue
                    }

                    // Leading comments and whitespace are split off only when the header alone
                    // exceeds maxChunkSize, so they can be chunked on their own.
                    val headerPrefix = if (beforeBodySize > maxChunkSize) {
                        children.takeWhile { it.getTextAsStr().isBlank() || isCommentNode(it) }
                    } else {
                        emptyList()
                    }
                    headerPrefix.forEach { prefix ->
                        add(
                            state.copy(depth = state.depth + 1, node = prefix)
                                .toSlice(contentPath),
                        )
                    }

                    // The header slice runs from after any split-off prefix up to the body start
                    // (or the callable end when there is no body), and is flagged
                    // isCallableHeader.
                    val headerStart = headerPrefix.lastOrNull()?.endOffset ?: current.startOffset
                    if (headerEnd > headerStart) {
                        add(
                            state.toSlice(contentPath).copy(
                                text = current.text.subSequence(
                                    (headerStart - current.startOffset).toInt(),
                                    (headerEnd - current.startOffset).toInt(),
                                ),
                                startOffset = headerStart,
                                endOffset = headerEnd,
                                isCallableHeader = true,
                            ),
                        )
                    }
                    if (callableBody != null) {
                        stack.addAll(
                            current.bodyAndTrailingNodes(callableBody)
                                .map { state.copy(depth = state.depth + 1, node = it) }
                                .reversed(),
                        )
                    }
                } else if (current.type.isIn(atomicDeclarationTokens) || isCommentNode(current)) {
                    // Atomic and comment nodes are kept whole even when larger than the block;
                    // later passes split them by lines.
                    add(state.toSlice(contentPath))
                } else {
                    val contentSize = current.endOffset - current.startOffset
                    // An unowned node is opened when a direct child is a declaration boundary, so
                    // every declaration gets its own owner even inside small blocks.
                    val hasNestedDeclaration = baseNode == null &&
                        current.children().any { isDeclarationBoundary(it) }
                    // maxBlockSize in 1..<contentSize means a positive block size smaller than the
                    // node, so a block size of 0 or less never triggers descent by size.
                    if ((maxBlockSize in 1..<contentSize || current == node || hasNestedDeclaration) &&
                        current.children().any()
                    ) {
                        val nodeIsStatementList = current.type.isIn(statementListTokens)
                        // Entering a statement list appends it to the scope path, and each of its
                        // children becomes the statementOwner for everything beneath it.
                        val childStatementScopes = if (nodeIsStatementList) {
                            state.statementScopes + current
                        } else {
                            state.statementScopes
                        }
                        stack.addAll(
                            current.children().map { child ->
                                NodeTraversalState(
                                    depth = state.depth + 1,
                                    node = child,
                                    statementScopes = childStatementScopes,
                                    statementOwner = if (nodeIsStatementList) {
                                        child
                                    } else {
                                        state.statementOwner
                                    },
                                    declarationOwner = state.declarationOwner,
                                )
                            }
                                .toList()
                                .reversed(),
                        )
                    } else {
                        add(state.toSlice(contentPath))
                    }
                }
            }
        }
    }

    /**
     * Lists the body followed by every later sibling at each level from the body up to this
     * declaration, in document order. This covers the tokens after the body, such as closing parts
     * that sit outside it.
     */
    private fun EmbSyntaxNode.bodyAndTrailingNodes(body: EmbSyntaxNode): List<EmbSyntaxNode> {
        val result = mutableListOf(body)
        var current: EmbSyntaxNode? = body
        var depth = 0
        while (current != null && current != this) {
            depth++
            if (depth > 10_000) error("Infinite loop detected while finding declaration body boundaries")
            generateSequence(current.nextSibling()) { it.nextSibling() }.forEach(result::add)
            current = current.parent()
        }
        // Climbing to the root without meeting this declaration means the body was not its
        // descendant.
        if (current != this) error("Callable body is outside its declaration")
        return result
    }

    /**
     * Carry slices are blanks or prefix tokens, but never suffixes or trailing comments. At a
     * chunk break they stay in the buffer so they lead the next chunk instead of ending the
     * previous one.
     */
    private fun shouldPrependTo(targetNode: SyntaxNodeSlice<Path>): Boolean {
        return !targetNode.type.isIn(declarationSuffixTokens) &&
            !targetNode.node.isTrailingComment() &&
            (targetNode.type.isIn(declarationPrefixTokens) || targetNode.getTextAsStr().isBlank())
    }

    /**
     * Skips blank and prefix siblings and returns the next sibling only if it is a declaration
     * boundary. Trailing comments never look forward.
     */
    private fun EmbSyntaxNode.followingDeclaration(): EmbSyntaxNode? {
        if (isTrailingComment()) return null
        var current = nextSibling()
        while (current != null && (current.getTextAsStr().isBlank() || current.type.isIn(declarationPrefixTokens))) {
            current = current.nextSibling()
        }
        return current?.takeIf { isDeclarationBoundary(it) && !it.type.isIn(statementListTokens) }
    }

    /**
     * A comment counts as trailing when code precedes it on the same line inside its parent and
     * the nearest earlier non-comment sibling is not a prefix token.
     */
    private fun EmbSyntaxNode.isTrailingComment(): Boolean {
        if (!type.isIn(commentTokens)) return false
        val parent = parent() ?: return false
        val textBefore = parent.text.subSequence(0, (startOffset - parent.startOffset).toInt()).toString()
        // Only the part of the current line inside the parent is checked; a comment alone on its
        // line is not trailing.
        if (textBefore.substringAfterLast('\n').isBlank()) return false
        val previousMeaningful = generateSequence(prevSibling()) { it.prevSibling() }
            .firstOrNull { it.getTextAsStr().isNotBlank() && !isCommentNode(it) }
        return !(previousMeaningful?.type).isIn(declarationPrefixTokens)
    }

    private val SyntaxNodeSlice<Path>.isMeaningful: Boolean
        get() = getTextAsStr().isNotBlank() && !type.isIn(junkTokens)

    /**
     * Groups slices into chunks. The buffer is flushed before a node that leaves the last owner,
     * leaves a statement scope, or would overflow the block size. Carry slices survive each flush.
     * A node larger than the block is cut into fragments that are sized to fill the current buffer
     * and to leave room for the rest of its statement.
     */
    protected fun buildChunks(
        currentNodes: List<SyntaxNodeSlice<Path>>,
        params: ExtractParameters,
        path: Path,
    ): Flow<List<SyntaxNodeSlice<Path>>> {
        return flow {
            val maxBlockSize = blockSize(params)
            // Next node to process is kept at the end of the deque
            val remainingNodes = ArrayDeque(currentNodes.asReversed())
            val buffer = ChunkBuffer<Path>(
                carryPredicate = { shouldPrependTo(it) },
                meaningfulContentPredicate = { it.isMeaningful },
            )
            while (remainingNodes.isNotEmpty()) {
                val node = remainingNodes.removeLast()
                // Boundaries and size only force a flush once the buffer holds meaningful content,
                // so leading blanks and prefixes never form a chunk by themselves.
                val crossesBoundary = buffer.exitsDeclaration(node) || buffer.exitsStatementScope(node)
                if (buffer.hasMeaningfulContent() &&
                    (crossesBoundary || (maxBlockSize > 0 && buffer.totalSize + node.contentSize > maxBlockSize))
                ) {
                    val head = buffer.headWithoutCarry()
                    if (head.isNotEmpty()) emit(head)
                    buffer.keepOnlyCarry()
                }
                // A non-positive block size disables size-based splitting, and every node is
                // buffered whole.
                if (maxBlockSize <= 0 || node.contentSize <= maxBlockSize) {
                    buffer.add(node)
                    continue
                }

                // Example: a block of 1000 with 300 already buffered leaves 700. The range
                // 1..maxBlockSize keeps the first fragment positive even when the carried content
                // already fills the block.
                val remainingCapacity = (maxBlockSize - buffer.totalSize).coerceIn(1L, maxBlockSize.toLong()).toInt()
                val continuationSize = calculateStatementContinuationSize(node, remainingNodes, maxBlockSize)
                val firstFragmentSize = preferredFirstFragmentSize(node, remainingCapacity, maxBlockSize)
                splitOversizedLeaf(node, maxBlockSize, path, firstFragmentSize, continuationSize).collect { fragment ->
                    if (buffer.hasMeaningfulContent() && buffer.totalSize + fragment.contentSize > maxBlockSize) {
                        emit(buffer.toList())
                        buffer.clear()
                    }
                    buffer.add(fragment)
                }
            }
            if (buffer.hasMeaningfulContent()) emit(buffer.toList())
        }
    }

    /**
     * Cuts a slice into fragments along line breaks. Fragments that are only whitespace are
     * dropped and the others are trimmed to their non-whitespace span.
     */
    protected open fun splitOversizedLeaf(
        node: SyntaxNodeSlice<Path>,
        maxBlockSize: Int,
        path: Path,
        firstFragmentSize: Int = maxBlockSize,
        reservedTrailingSize: Int = 0,
    ): Flow<SyntaxNodeSlice<Path>> {
        return flow {
            splitTextRangesByLines(node.getTextAsStr(), maxBlockSize, firstFragmentSize, reservedTrailingSize)
                .forEach { (start, end) ->
                    node.createSlice(path, start, end)?.let { emit(it) }
                }
        }
    }

    /**
     * Sums the sizes of the queued slices that share this node's statementOwner, so the last
     * fragment of an oversized node can be sized to join them. Example: a block of 1000 and
     * following sizes 200 and 300 give 500. Sizes 200 and 900 reach the cap, which returns 0.
     */
    private fun calculateStatementContinuationSize(
        node: SyntaxNodeSlice<Path>,
        remainingNodes: ArrayDeque<SyntaxNodeSlice<Path>>,
        maxBlockSize: Int,
    ): Int {
        val statementOwner = node.statementOwner ?: return 0
        var size = 0L
        remainingNodes.asReversed()
            .asSequence()
            .takeWhile { it.statementOwner == statementOwner }
            .forEach { size = if (it.contentSize >= maxBlockSize - size) maxBlockSize.toLong() else size + it.contentSize }
        return size.takeIf { it < maxBlockSize }?.toInt() ?: 0
    }

    /**
     * Uses the full block when the buffer is empty, and also when the node's first line would not
     * fit the remaining space but fits a block on its own. Example: capacity 300, a 400-character
     * first line and a block of 1000 give 1000.
     */
    private fun preferredFirstFragmentSize(
        node: SyntaxNodeSlice<Path>,
        remainingCapacity: Int,
        maxBlockSize: Int,
    ): Int {
        if (remainingCapacity == maxBlockSize) return maxBlockSize
        val text = node.getTextAsStr()
        val firstLineEnd = text.lineEndOffsets().firstOrNull() ?: text.length
        return if (firstLineEnd > remainingCapacity && firstLineEnd <= maxBlockSize) {
            maxBlockSize
        } else {
            remainingCapacity
        }
    }

    /**
     * Cuts text into line-aligned ranges: the first range is limited to firstFragmentSize and
     * later ones to maxBlockSize, and only single lines that are too long are cut mid-line. If the
     * last range exceeds lastFragmentSize, a tail of min(lastFragmentSize, half its size) is split
     * off. Example: with 300, the range (1000, 1800) becomes (1000, 1500) and (1500, 1800).
     */
    private fun splitTextRangesByLines(
        text: String,
        maxBlockSize: Int,
        firstFragmentSize: Int,
        lastFragmentSize: Int,
    ): List<Pair<Int, Int>> {
        val steps = text.lineRanges()
            .runningFold(TextSplitStep(TextSplitState(firstFragmentSize))) { previous, lineRange ->
                previous.state.consume(lineRange, maxBlockSize)
            }
            .drop(1)
            .toList()
        // The completed ranges from every step come first, followed by whatever the final state
        // still buffers.
        val result = steps.flatMap { it.completedRanges } + listOfNotNull(steps.lastOrNull()?.state?.bufferedRange)
        val lastRange = result.lastOrNull() ?: return result
        val (lastStart, lastEnd) = lastRange
        val lastSize = lastEnd - lastStart
        if (lastSize <= lastFragmentSize) return result

        val trailingSize = minOf(lastFragmentSize, lastSize / 2)
        val splitOffset = lastEnd - trailingSize
        return result.dropLast(1) + listOf(lastStart to splitOffset, splitOffset to lastEnd)
    }

    /**
     * Adds one line to the buffered range. The buffer is emitted first if including the line would
     * exceed currentLimit, and the limit then resets to maxBlockSize. A line longer than the
     * current limit is itself cut by splitRange. Example: a limit of 300 with 200-character lines
     * flushes (0, 200) and then buffers (200, 400).
     */
    private fun TextSplitState.consume(
        lineRange: Pair<Int, Int>,
        maxBlockSize: Int,
    ): TextSplitStep {
        val lineSize = lineRange.second - lineRange.first
        val shouldFlushBuffered = bufferedRange?.let { lineRange.second - it.first > currentLimit } == true
        val stateAfterFlush = if (shouldFlushBuffered) {
            TextSplitState(maxBlockSize)
        } else {
            this
        }
        val flushedRanges = listOfNotNull(bufferedRange.takeIf { shouldFlushBuffered })

        return if (lineSize > stateAfterFlush.currentLimit) {
            TextSplitStep(
                state = TextSplitState(maxBlockSize),
                completedRanges = flushedRanges + splitRange(
                    lineRange,
                    stateAfterFlush.currentLimit,
                    maxBlockSize,
                ),
            )
        } else {
            TextSplitStep(
                state = stateAfterFlush.copy(
                    bufferedRange = (stateAfterFlush.bufferedRange?.first
                        ?: lineRange.first) to lineRange.second,
                ),
                completedRanges = flushedRanges,
            )
        }
    }

    /**
     * Cuts a range into a first piece of firstFragmentSize and then pieces of
     * remainingFragmentSize. Example: (0, 2500) with 300 and 1000 gives (0, 300), (300, 1300),
     * (1300, 2300) and (2300, 2500).
     */
    private fun splitRange(
        range: Pair<Int, Int>,
        firstFragmentSize: Int,
        remainingFragmentSize: Int,
    ): List<Pair<Int, Int>> {
        return generateSequence(
            range.first to firstFragmentSize,
        ) { (current, fragmentSize) ->
            val next = current + minOf(fragmentSize, range.second - current)
            if (next < range.second) next to remainingFragmentSize else null
        }.map { (start, fragmentSize) ->
            start to start + minOf(fragmentSize, range.second - start)
        }.toList()
    }

    /**
     * Pairs consecutive line end offsets into (start, end) ranges; each range includes its
     * newline.
     */
    private fun String.lineRanges(): Sequence<Pair<Int, Int>> {
        return lineEndOffsets()
            .runningFold(0 to 0) { previousRange, end -> previousRange.second to end }
            .drop(1)
    }

    /**
     * Yields the offset just after each newline, then the text length if the last line has no
     * newline. Example: "ab\ncd" gives 3 and 5, and an empty string gives nothing.
     */
    private fun String.lineEndOffsets(): Sequence<Int> {
        val text = this
        return sequence {
            var lineStart = 0
            while (true) {
                val newline = text.indexOf('\n', lineStart)
                if (newline < 0) break
                yield(newline + 1)
                lineStart = newline + 1
            }
            if (lineStart < text.length) yield(text.length)
        }
    }

    /**
     * Start and end are relative to this slice's own text. The result keeps all tags of the source
     * slice, and its absolute offsets are shifted past the trimmed whitespace.
     */
    private fun SyntaxNodeSlice<Path>.createSlice(path: Path, startOffset: Int, endOffset: Int): SyntaxNodeSlice<Path>? {
        val nodeText = getTextAsStr()
        val sliceText = nodeText.substring(startOffset, endOffset)
        val (leadingSpaceCount, trailingSpaceCount) = sliceText.getWhitespaceOffsets()
        if (leadingSpaceCount == sliceText.length) return null // Slice is only space characters

        return SyntaxNodeSlice(
            node = this.node,
            path = path,
            depth = this.depth,
            text = sliceText.substring(leadingSpaceCount, sliceText.length - trailingSpaceCount),
            startOffset = this.startOffset + startOffset + leadingSpaceCount,
            endOffset = this.startOffset + endOffset - trailingSpaceCount,
            statementScopes = this.statementScopes,
            statementOwner = this.statementOwner,
            declarationOwner = this.declarationOwner,
            isCallableHeader = this.isCallableHeader,
        )
    }

    private fun String.getWhitespaceOffsets(): Pair<Int, Int> {
        val leadingSpaceCount = takeWhile { it.isWhitespace() }.length
        val trailingSpaceCount = takeLastWhile { it.isWhitespace() }.length
        return leadingSpaceCount to trailingSpaceCount
    }

    /**
     * A whole node or a piece of one. Its text and offsets can cover only part of the node while
     * every other member is delegated to it, and it carries the ownership and scope tags used for
     * chunking.
     */
    data class SyntaxNodeSlice<Path>(
        val node: EmbSyntaxNode,
        val path: Path,
        val depth: Int,
        override val text: CharSequence = node.text,
        override val startOffset: Long = node.startOffset,
        override val endOffset: Long = node.endOffset,
        val statementScopes: List<EmbSyntaxNode> = emptyList(),
        val statementOwner: EmbSyntaxNode? = null,
        val declarationOwner: EmbSyntaxNode? = null,
        val isCallableHeader: Boolean = false,
        val reservedTrailingSize: Int = 0,
    ) : EmbSyntaxNode by node {
        val contentSize: Long
            get() = endOffset - startOffset
    }

    /**
     * One pending node in the flattening stack, holding the scope and owner tags it inherited from
     * its ancestors.
     */
    private data class NodeTraversalState(
        val depth: Int,
        val node: EmbSyntaxNode,
        val statementScopes: List<EmbSyntaxNode>,
        val statementOwner: EmbSyntaxNode?,
        val declarationOwner: EmbSyntaxNode?,
    ) {
        fun <Path> toSlice(path: Path): SyntaxNodeSlice<Path> {
            return SyntaxNodeSlice(
                node = node,
                path = path,
                depth = depth,
                statementScopes = statementScopes,
                statementOwner = statementOwner,
                declarationOwner = declarationOwner,
            )
        }
    }

    /**
     * The line-splitting state: the size the current range may reach, and the lines gathered so
     * far that are not yet emitted.
     */
    private data class TextSplitState(
        val currentLimit: Int,
        val bufferedRange: Pair<Int, Int>? = null,
    )

    /**
     * The result of consuming one line: the next state, plus any ranges that line caused to be
     * completed.
     */
    private data class TextSplitStep(
        val state: TextSplitState,
        val completedRanges: List<Pair<Int, Int>> = emptyList(),
    )

    /**
     * The open chunk while buildChunks runs, keeping its total content size up to date and
     * answering the boundary questions. "Meaningful" is decided by the supplied predicate, and
     * carry slices are the trailing run that matches carryPredicate.
     */
    private inner class ChunkBuffer<Path>(
        private val carryPredicate: (SyntaxNodeSlice<Path>) -> Boolean,
        private val meaningfulContentPredicate: (SyntaxNodeSlice<Path>) -> Boolean = { true },
    ) {
        private val items = mutableListOf<SyntaxNodeSlice<Path>>()
        var totalSize: Long = 0
            private set
        val isEmpty: Boolean get() = items.isEmpty()
        fun toList(): List<SyntaxNodeSlice<Path>> = items.toList()
        fun hasMeaningfulContent(): Boolean {
            return items.any(meaningfulContentPredicate)
        }

        fun containsDeclarationComment(target: SyntaxNodeSlice<Path>): Boolean {
            return items.any {
                isCommentNode(it.node) &&
                    it.declarationOwner != null &&
                    it.declarationOwner == target.declarationOwner
            }
        }

        fun containsCallableHeader(): Boolean {
            return items.any { it.isCallableHeader }
        }

        // Only a meaningful earlier slice with a non-null owner can trigger this, so content
        // without an owner never forces a break.
        fun exitsDeclaration(target: SyntaxNodeSlice<Path>): Boolean {
            val previousOwner = items.lastOrNull(meaningfulContentPredicate)?.declarationOwner
            return previousOwner != null && previousOwner != target.declarationOwner
        }

        fun add(item: SyntaxNodeSlice<Path>) {
            items.add(item)
            totalSize += item.contentSize
        }

        // True when the target lacks any scope that the last meaningful slice was in at the same
        // depth. Example: [A, B] followed by [A] exits, while [A, B] followed by [A, B, C] does
        // not.
        fun exitsStatementScope(target: SyntaxNodeSlice<Path>): Boolean {
            val previous = items.asReversed().firstOrNull(meaningfulContentPredicate) ?: return false
            return previous.statementScopes.withIndex().any { (index, scope) ->
                target.statementScopes.getOrNull(index) != scope
            }
        }

        fun clear() {
            items.clear()
            totalSize = 0
        }

        fun resetWith(item: SyntaxNodeSlice<Path>) {
            clear()
            add(item)
        }

        fun carryToPrepend(): List<SyntaxNodeSlice<Path>> {
            return items.takeLastWhile(carryPredicate)
        }

        fun headWithoutCarry(): List<SyntaxNodeSlice<Path>> {
            return items.dropLastWhile(carryPredicate)
        }

        // The carried tail becomes the new buffer content, and totalSize is recomputed from it.
        fun keepOnlyCarry() {
            val carried = carryToPrepend()
            clear()
            items.addAll(carried)
            recomputeStats()
        }

        private fun recomputeStats() {
            totalSize = items.sumOf { it.contentSize }
        }
    }
}
