package ai.grazie.code.insight.psi

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.ReferenceByRequestProvider
import ai.grazie.code.insight.psi.codeblock.PsiCodeBlockProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.leafByOffset

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The references that precede an offset, found by crawling the file up from it: first those before the offset
 * in its own statement, then those in the enclosing blocks, nearest first. Classes and functions that do not
 * enclose the offset (the code blocks of [codeBlockProvider]) are skipped. Each reference is given by its
 * identifier.
 */
abstract class PsiReferenceByOffsetProvider<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
    private val language: Language,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>,
    private val codeBlockProvider: PsiCodeBlockProvider<Path>,
) : ReferenceByRequestProvider<Path, Int, SyntaxNode> {
    abstract fun isIdentifier(node: SyntaxNode): Boolean

    abstract fun isReference(node: SyntaxNode): Boolean

    override suspend fun isApplicable(path: Path): Boolean = languageProvider.language(path) == language

    override suspend fun collectReferences(path: Path, request: Int): Flow<SyntaxNode> {
        val root = syntaxNodeProvider.parse(path)
        val leaf = root.leafByOffset(request) ?: return emptyFlow()
        val references = ArrayList<SyntaxNode>()
        var child = leaf
        for (parent in leaf.ancestors().drop(1)) {
            parent.children.takeWhile { it !== child }.toList().asReversed().forEach { sibling ->
                references += referencesIn(sibling).filter { it.endOffset <= request }.asReversed()
            }
            child = parent
        }
        return references.asFlow()
    }

    private fun referencesIn(node: SyntaxNode): List<SyntaxNode> =
        node.descendants { !codeBlockProvider.isMatchedNode(it) }
            .filter { isReference(it) && !codeBlockProvider.isMatchedNode(it) }
            .mapNotNull { reference -> reference.children.lastOrNull { isIdentifier(it) } }
            .toList()
}
