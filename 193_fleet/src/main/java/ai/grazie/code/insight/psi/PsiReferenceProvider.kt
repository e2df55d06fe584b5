/*
 * Extracts the reference identifiers of one language's files. collectReferences parses a file,
 * then getReferenceNodes walks every descendant, keeps the reference-typed nodes and maps each to
 * an identifier through identifierOf. Parsing uses the syntax node provider when one is set, and
 * otherwise reads the document text and runs the Fleet parser. The first two secondary
 * constructors each set exactly one of the two.
 */
package ai.grazie.code.insight.psi

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.parse
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The references of the files of one [language]: the identifier that names each node of [referenceElementTypes]
 * (its own identifier token, else the one that names its first child, as the callee of a call). Files are
 * parsed by [syntaxNodeProvider], or else by [parser] over the text of [documentProvider].
 */
open class PsiReferenceProvider<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
    private val language: Language,
    private val referenceElementTypes: TokenSet,
    private val identifierTokenTypes: TokenSet,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>?,
    private val parser: FleetPsiParser?,
) : ReferenceProvider<Path, SyntaxNode> {
    /**
     * With this constructor, parser stays null, and parse never reaches it because the provider
     * branch returns first.
     */
    constructor(
        languageProvider: LanguageProvider<Path>,
        documentProvider: DocumentProvider<Path, *>,
        language: Language,
        referenceElementTypes: TokenSet,
        identifierTokenTypes: TokenSet,
        syntaxNodeProvider: SyntaxNodeProvider<Path>,
    ) : this(languageProvider, documentProvider, language, referenceElementTypes, identifierTokenTypes, syntaxNodeProvider, null)

    /**
     * With this constructor, a file whose document has no text yields no references.
     */
    constructor(
        languageProvider: LanguageProvider<Path>,
        documentProvider: DocumentProvider<Path, *>,
        language: Language,
        referenceElementTypes: TokenSet,
        identifierTokenTypes: TokenSet,
        parser: FleetPsiParser,
    ) : this(languageProvider, documentProvider, language, referenceElementTypes, identifierTokenTypes, null, parser)

    /** For subclasses that find the reference nodes themselves ([getReferenceNodes]). */
    constructor(
        languageProvider: LanguageProvider<Path>,
        documentProvider: DocumentProvider<Path, *>,
        language: Language,
        syntaxNodeProvider: SyntaxNodeProvider<Path>,
    ) : this(languageProvider, documentProvider, language, TokenSet.create(), TokenSet.create(), syntaxNodeProvider, null)

    /**
     * A file applies only when its language equals this provider's language.
     */
    override suspend fun isApplicable(path: Path): Boolean = languageProvider.language(path) == language

    override suspend fun collectReferences(path: Path): Flow<SyntaxNode> =
        parse(path)?.let { getReferenceNodes(it) } ?: emptyFlow()

    /**
     * This returns the node's whole text, which is the name for the identifier nodes that
     * getReferenceNodes yields.
     */
    override suspend fun text(path: Path, reference: SyntaxNode): String? = reference.text

    /**
     * With the empty token sets of the last constructor, this default finds nothing, so those
     * subclasses must override it.
     */
    open fun getReferenceNodes(ast: SyntaxNode): Flow<SyntaxNode> =
        ast.descendants()
            .filter { it.elementTypeIn(referenceElementTypes) }
            .mapNotNull { identifierOf(it) }
            .asFlow()

    /**
     * This takes the last identifier child; failing that, it recurses into the first child. For
     * example, a call whose first child is a reference expression gives that expression's
     * identifier. The result is null when the first-child chain ends without one.
     */
    private fun identifierOf(node: SyntaxNode): SyntaxNode? =
        node.children.lastOrNull { it.elementTypeIn(identifierTokenTypes) }
            ?: node.children.firstOrNull()?.let { identifierOf(it) }

    /** The tree of [path], or null when it has no text. */
    protected suspend fun parse(path: Path): SyntaxNode? {
        // A set node provider always wins, even if a parser is also set.
        syntaxNodeProvider?.let { return it.parse(path) }
        // Null text makes collectReferences return an empty flow.
        val text = Documents.charsByPath(documentProvider, path) ?: return null
        // This throws IllegalStateException when neither a node provider nor a parser is set, but
        // only after text was found.
        return checkNotNull(parser) { "No parser for $language" } parse text
    }
}
