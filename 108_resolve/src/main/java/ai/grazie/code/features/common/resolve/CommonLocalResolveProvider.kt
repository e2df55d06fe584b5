package ai.grazie.code.features.common.resolve

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.LocalResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.insight.psi.isInside

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.parse
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.leafByOffset

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Resolves the identifier at an offset to the declarations of the same name in its file that are visible
 * from it: those in the scopes that enclose it ([scopeFilter]), the nearest scope first. A declaration is a
 * node that [matches], named by its first identifier; a scope is a node of [isScopeDefinition]. A language
 * gives its node types either as sets or by overriding the predicates. Files are parsed by the syntax node
 * provider when one is given, else by [parser] over the document text.
 */
abstract class CommonLocalResolveProvider<Path, Document>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, Document>,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
) : LocalResolveProvider<Path> {
    abstract val language: Language

    open val parser: FleetPsiParser? get() = null

    open val identifierType: IElementType? get() = null

    open val scopeDefinitionElementTypes: TokenSet get() = TokenSet.create()

    open val matchNodeTypes: TokenSet get() = TokenSet.create()

    open fun isIdentifier(node: SyntaxNode): Boolean = node.type == identifierType

    open fun isScopeDefinition(node: SyntaxNode): Boolean = node.elementTypeIn(scopeDefinitionElementTypes)

    open fun matches(node: SyntaxNode): Boolean = node.elementTypeIn(matchNodeTypes)

    /** What a scope filter knows of the request: the identifier at the offset. */
    class NodeFilterContext(val identifierUnderCaret: SyntaxNode)

    /** Whether the declarations inside the scope [node] are visible from [currentScope], the innermost scope of the identifier. */
    open fun scopeFilter(node: SyntaxNode, currentScope: SyntaxNode, context: NodeFilterContext): Boolean =
        currentScope.isInside(node)

    override suspend fun isApplicable(path: Path): Boolean = languageProvider.language(path) == language

    override suspend fun resolve(path: Path, reference: Int): Flow<SourcePosition<Path>> {
        val root = parse(path) ?: return emptyFlow()
        // An offset right after an identifier still points at it.
        val identifier = listOf(reference, reference - 1).firstNotNullOfOrNull { offset ->
            root.leafByOffset(offset)?.takeIf { isIdentifier(it) }
        } ?: return emptyFlow()
        val currentScope = identifier.ancestors().firstOrNull { isScopeDefinition(it) } ?: root
        val context = NodeFilterContext(identifier)

        val found = ArrayList<Pair<SyntaxNode, Int>>()
        fun visit(node: SyntaxNode, depth: Int) {
            if (matches(node)) {
                node.findFirstChild(::isIdentifier)
                    ?.takeIf { it.text == identifier.text }
                    ?.let { found += it to depth }
            }
            val isScope = node !== root && isScopeDefinition(node)
            if (isScope && !scopeFilter(node, currentScope, context)) return
            node.children.forEach { visit(it, if (isScope) depth + 1 else depth) }
        }
        visit(root, 0)
        return found.sortedByDescending { it.second }
            .map { SourcePosition(path, it.first.startOffset) }
            .asFlow()
    }

    private suspend fun parse(path: Path): SyntaxNode? {
        syntaxNodeProvider?.let { return it.parse(path) }
        val parser = parser ?: return null
        val text = Documents.charsByPath(documentProvider, path) ?: return null
        return parser parse text
    }
}
